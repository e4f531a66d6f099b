/*
 * The wire protocol this app speaks with the cashier. advertise tells the cashier, in the pairing
 * body, which protocol and app version this device runs; requirePeer refuses an answer from a
 * cashier that does not speak the same protocol.
 */
package sa.zalmetra.shared

import org.json.JSONObject

object MenuWireProtocol {
    const val PROTOCOL = 1

    fun advertise(body: JSONObject, versionName: String): JSONObject =
        body.put("protocol", PROTOCOL).put("appVersion", versionName)

    /**
     * With required false, an answer that names no protocol is accepted; a named protocol must
     * always be this app's.
     */
    fun requirePeer(response: JSONObject, required: Boolean) {
        require(if (response.has("protocol")) response.optInt("protocol") == PROTOCOL else !required) {
            tr("إصدار الكاشير لا يتوافق مع هذا التطبيق؛ حدّث الكاشير")
        }
    }
}
