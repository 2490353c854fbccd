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

	public void onDismissScreen(Ad ad) {
		admobContainer.setVisibility(View.GONE);
	}

	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
		admobContainer.setVisibility(View.GONE);
	}

	public void onLeaveApplication(Ad ad) {
		admobContainer.setVisibility(View.GONE);
	}

	public void onPresentScreen(Ad ad) {
		admobContainer.setVisibility(View.VISIBLE);
	}

	public void onReceiveAd(Ad ad) {
		admobContainer.setVisibility(View.VISIBLE);
	}
}
