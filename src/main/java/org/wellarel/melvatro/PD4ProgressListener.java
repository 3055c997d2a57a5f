package org.wellarel.melvatro;

import com.melvatro.ProgressListener;

/**
 * The progress listener type of the facade's monitorProgress.
 */
public interface PD4ProgressListener extends ProgressListener {
}
