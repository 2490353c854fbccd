package random.display.utils;

import android.view.View;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

/**
 * Shows a banner's container only while an ad is received or presented, and hides it on failure,
 * dismissal or leaving.
 */
public class AdContainerListener implements AdListener {
	private final View admobContainer;

	public AdContainerListener(View admobContainer) {
		this.admobContainer = admobContainer;
	}

	public void onDismissScreen(Ad arg0) {
		admobContainer.setVisibility(View.GONE);
	}

	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		admobContainer.setVisibility(View.GONE);
	}

	public void onLeaveApplication(Ad arg0) {
		admobContainer.setVisibility(View.GONE);
	}

	public void onPresentScreen(Ad arg0) {
		admobContainer.setVisibility(View.VISIBLE);
	}

	public void onReceiveAd(Ad arg0) {
		admobContainer.setVisibility(View.VISIBLE);
	}
}
