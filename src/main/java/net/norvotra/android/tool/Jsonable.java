package net.norvotra.android.tool;

import java.util.List;

import org.json.JSONObject;

/**
 * Jsonの読み込みを行うような Entityクラスが共通で持つ抽象操作群です。
 */
public interface Jsonable {
	/**
	 * JSONから取り出したデータを、自身のフィールドにセットします。
	 * @param obj JSONオブジェクト
	 */
	void setJsonData(JSONObject obj);

	/**
	 * カテゴリなどの値で初期化するテーブルに使用。
	 * @return String 取得したい静的データ
	 */
	List<String> getStaticList();

}
