// Stand-in for the map SDK (com.skobbler.ngx): which languages the map labels use.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKMaps;

public class SKMapInternationalizationSettings {
	public enum SKMapInternationalizationOption { MAP_INTERNATIONALIZATION_OPTION_LOCAL, MAP_INTERNATIONALIZATION_OPTION_INTL }

	SKMapInternationalizationOption firstLabelOption;
	SKMapInternationalizationOption secondLabelOption;
	SKMaps.SKLanguage primaryLanguage;
	SKMaps.SKLanguage fallbackLanguage;
	boolean showBothLabels;
	boolean backupTranslit;

	public void setFirstLabelOption(SKMapInternationalizationOption option) { firstLabelOption = option; }
	public void setSecondLabelOption(SKMapInternationalizationOption option) { secondLabelOption = option; }
	public void setPrimaryLanguage(SKMaps.SKLanguage language) { primaryLanguage = language; }
	public void setFallbackLanguage(SKMaps.SKLanguage language) { fallbackLanguage = language; }
	public void setShowBothLabels(boolean show) { showBothLabels = show; }
	public void setBackupTranslit(boolean backup) { backupTranslit = backup; }
}
