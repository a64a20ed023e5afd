package ru.pelvivio.clicktovpn;

import java.util.concurrent.TimeUnit;

class DelayedTrafficStart implements Runnable {

	final TrafficManager owner;
	
	DelayedTrafficStart(TrafficManager trafficManager) {
		owner = trafficManager;
	}
	
	/**
	 * Stops any running timer before replacing it, so only one counts down.
	 */
	@Override
	public void run() {
		owner.stopTimer();
		owner.countdownTimer = new TrafficUpdateTimer(this, TimeUnit.SECONDS.toMillis(3), 1000L);
		owner.countdownTimer.start();
	}

}
