/*
 * Callback pair for a watch request being added, or canceled or expired.
 */
package com.vmware.o11n.plugin.sdk.spring.watch;

import java.io.Serializable;

public interface WatchRequestListener extends Serializable {
    void watchRequestAdded(WatchRequest wr);

    void watchRequestCanceledOrExpired(WatchRequest wr);
}
