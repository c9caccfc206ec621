package jp.co.velralio.tamago.clicker.view.custom;

/**
 * A model to keep the condition for reloading of WEB View.
 * 
 */
public class WebTabReloadPair {

	/**
	 * All three flags start false and are cleared together by resetValues.
	 */
	private boolean pushTagChanged;
	private boolean appEnteredBackground;
	private boolean locationTagChanged;

	/**
	 * Reset the state of the pair.
	 */
	public void resetValues() {
		pushTagChanged = false;
		appEnteredBackground = false;
		locationTagChanged = false;
	}

	public boolean isPushTagChanged() {
		return pushTagChanged;
	}

	public void setPushTagChanged(boolean pushTagChanged) {
		this.pushTagChanged = pushTagChanged;
	}

	public boolean isLocationTagChanged() {
		return locationTagChanged;
	}

	public void setLocationTagChanged(boolean locationTagChanged) {
		this.locationTagChanged = locationTagChanged;
	}

	public void setAppEnteredBackground(boolean appEnteredBackground) {
		this.appEnteredBackground = appEnteredBackground;
	}

	/**
	 * @return Check if this pair should reload the web page.
	 */
	public boolean shouldReload() {
		boolean reload = false;
		if (pushTagChanged && appEnteredBackground) {
			reload = true;
		}
		if (locationTagChanged && appEnteredBackground) {
			reload = true;
		}
		return reload;
	}

}
