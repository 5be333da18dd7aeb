package cz.quatano.android.dtest.importing;

import cz.quatano.android.dtest.api.entity.EmulgatorDetail;

/**
 * Simple DTO used during import for few fields, missing in main model.
 */
@SuppressWarnings("WeakerAccess")
public class EmulgatorImport extends EmulgatorDetail {

    /**
     * Language code of the record. <br>
     * Records with <i>sk</i> are imported for the SK locale, all others for the CS locale.
     */
    String lang;
}
