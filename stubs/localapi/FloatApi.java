/* Part of the local API stand-in (see ApiServer): endpoints for search_url and ai_url of the float (issue 5). */
package localapi;

class FloatApi {
    static void register(ApiServer api) {
    }
}
