/* Part of the local API stand-in (see ApiServer): endpoints for prologue_url, ai_huashu_gen_url and the keyboard's ai_url (issue 7). */
package localapi;

class KeyboardApi {
    static void register(ApiServer api) {
    }
}
