/*
 * Exposes GcmService's behaviour under this package's class name, adding nothing.
 */
package com.dralavia.telmy;

import com.dralavia.telmy.services.GcmService;

public class GCMIntentService extends GcmService{
}
