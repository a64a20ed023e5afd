package ru.pelvivio.clicktovpn;

import android.os.CountDownTimer;

class TrafficUpdateTimer extends CountDownTimer {

	final DelayedTrafficStart starter;
	
	TrafficUpdateTimer(DelayedTrafficStart starter, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);		
		this.starter = starter;
	}

	/**
	 * Fires once after 3 s. It sends the owner's read and write byte counters, with the two other
	 * slots zero, to both totals and speed.
	 */
	@Override
	public void onFinish() {
		long read = starter.owner.byteCounters[0];
        long write = starter.owner.byteCounters[1];
                       
        long[] netStat = new long[] {read, write, 0, 0};
                         
        starter.owner.notifyTotals(netStat);
        starter.owner.notifySpeed(netStat);
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// do nothing
	}

}
