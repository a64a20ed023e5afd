package ru.pelvivio.clicktovpn;

/**
 * Callbacks through which VPN status reaches a screen: its two progress circles, speeds, country,
 * flag and connect button.
 */
public interface VpnStatusView {

	void setTrafficMax(int megabytes);
	
	void setTrafficText(String text);

	void disconnect(boolean ask);

	void hideProgress();

	void setTrafficProgress(int megabytes);

	void setCountDownText(String text);

	void setAdHidden(boolean hidden);

	void prepareVpn();

	void setCountDownMax(int progress);

	void setCountry(String country);

	void setCountDownProgress(int seconds);

	void setUpSpeedText(String text);

	void setFlagImage(int resId);

	void setDownSpeedText(String text);

	void setConnectButtonText(String text);

	void showProgress();

}
