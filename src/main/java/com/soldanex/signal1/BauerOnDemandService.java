/*
 * Adds nothing to its base; Application returns it as the on-demand service class.
 */
package com.soldanex.signal1;

import com.renvolia.framework.player.OnDemandService;

public class BauerOnDemandService
        extends OnDemandService {

}
