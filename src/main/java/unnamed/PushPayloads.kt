package unnamed

import org.json.JSONObject

object PushPayloads {
  /** Keys the push services add for themselves. */
  private fun isTransport(key: String) =
    key.startsWith("google.") || key.startsWith("gcm.") || key == "from" || key == "collapse_key"

  /**
   * {"title":..,"body":..,"data":{..}} of a push message without the push services' own keys;
   * null when there is no title, no body and no data left.
   */
  @JvmStatic
  fun buildPayload(title: String?, body: String?, data: Map<String, String>): String? {
    val kept = data.filterKeys { !isTransport(it) }
    if (title == null && body == null && kept.isEmpty()) return null
    return JSONObject().put("title", title).put("body", body).put("data", JSONObject(kept)).toString()
  }
}
