package velrerix.utils.vam;

import java.util.EventListener;

/**
 * Receives only events whose files passed the constructor's existence checks.
 */
public interface AliasDepositedListener extends EventListener {

    /**
     * Is fired when a new Alias has been deposited w/ Success !
     */
    void aliasDeposited(AliasDepositedEvent aliasDepositedEvent);
}
