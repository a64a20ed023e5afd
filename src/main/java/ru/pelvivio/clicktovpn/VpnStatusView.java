package ru.pelvivio.clicktovpn;

/**
 * Callbacks through which VPN status reaches a screen. Several take string resource ids rather
 * than text.
 */
public interface VpnStatusView {

	void showErrorCode(int errorCode);
	
	void showMessage(String message);

	void setLoading(boolean isLoading);

	void onConnected();

	void setStatusIcon(int icoId);

	void setServerName(String serverName);

	void setTrialExceeded(boolean b);

	void clearStatus();

	void setCountDownMax(int progress);

	void setCountry(String country);

	void showTitleRes(int resId);

	void showDetail(String string);

	void setTextRes(int resId);

	void setLabel(String label);

	void setFooter(String string);

	void onNetworkLost();

}
