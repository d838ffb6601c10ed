/*
 * Builds the Firestore map that describes the running app: a fixed operating-system tag plus the
 * name, version and code read from AppConf.data.
 */
package br.com.jalvolor.flit.core.firebase.converter

import br.com.jalvolor.flit.core.AppConf
import br.com.jalvolor.flit.core.firebase.DocumentMapConverter

class AppInfoConverter : DocumentMapConverter<AppConf> {
    companion object {
        const val FIELD_CODE = "code"
        const val FIELD_NAME = "name"
        const val FIELD_SO = "so"
        const val FIELD_VERSION = "version"
    }

    /**
     * The value argument is ignored, so every call returns fields from the shared AppConf.data.
     */
    override suspend fun toMap(value: AppConf?): Map<String, Any> {
        return mapOf(
            FIELD_SO to "android",
            FIELD_NAME to AppConf.data.name,
            FIELD_VERSION to AppConf.data.version,
            FIELD_CODE to AppConf.data.code
        )
    }
}
