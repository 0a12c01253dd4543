package velrerix.utils.vam;

import java.util.EventListener;

/**
 * You can register some listeners on AliasDepository with an action tag.
 */
public interface AliasDepository extends EventListener {

    /**
     * Add a listener for alias that whill be managed
     */
    void addAliasDepositedListener(AliasDepositedListener l,String supportedAliasActionName);
}
