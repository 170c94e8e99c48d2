/* Part of the local API stand-in (see ApiServer): endpoints for the stream that AIStreamRequest reads (issue 8). */
package localapi;

class StreamApi {
    static void register(ApiServer api) {
    }
}
