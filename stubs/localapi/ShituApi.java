/* Part of the local API stand-in (see ApiServer): endpoints for screenshot analysis, balance and ai_domain (issue 6). */
package localapi;

class ShituApi {
    static void register(ApiServer api) {
    }
}
