/*
 * Adds nothing to its base; Application returns it as the streaming service class.
 */
package com.soldanex.signal1;

import com.renvolia.framework.player.StreamingService;

public class BauerStreamingService
        extends StreamingService {

}
