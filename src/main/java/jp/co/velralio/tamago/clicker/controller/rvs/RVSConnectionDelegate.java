package jp.co.velralio.tamago.clicker.controller.rvs;

import jp.co.velralio.tamago.clicker.model.Campaign;
import jp.co.velralio.tamago.clicker.model.RVSInfo;

/**
 * RVSサーバからレスポンスの成功/失敗を通知する
 * インタフェースです。
 */
public interface RVSConnectionDelegate {

	/**
	 * RVSから結果を取得した場合に呼び出されます。
	 *
	 * @param response RVSレスポンス
	 * @param campaign キャンペーン
	 * @param rvs rvs
	 */
	void connectionDidSucceed(Object response, Campaign campaign, RVSInfo rvs);

    /**
     * Receives a plain Exception whose message is one of the EXC_* constants of RVSConnection.
     */
    void connectionDidFail(Exception nsError);

}
