/*
 * Names the Android resource types passed to getIdentifier; toString returns that type name, and
 * VIEW maps to "id".
 */
package jp.co.velralio.tamago.clicker.controller.util.resource;

/**
 * リソース種別列挙定義クラス.<br/>
 */
public enum ResourceType {

	COLOR("color"),

	DIMENSION("dimen"),

	DRAWABLE("drawable"),

	INTEGER("integer"),

	LAYOUT("layout"),

	RAW("raw"),

	STRING("string"),

	STYLE("style"),

	VIEW("id");

	private ResourceType(final String text) {
		this.text = text;
	}

	private final String text;

	@Override
	public final String toString() {
		return text;
	}

}
