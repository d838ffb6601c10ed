/*
 * Holds app-wide settings in a singleton. init must run before anything reads data, because
 * reading the lateinit field before then throws.
 */
package br.com.jalvolor.flit.core

import android.app.Activity

object AppConf {
    lateinit var data: Data
    fun init(data: Data) {
        this.data = data
    }

    data class Data(
        val loginActivity: Class<out Activity>,
        val mainActivity: Class<out Activity>,
        val name: String,
        val version: String,
        val applicationId: String,
        val code: Int,
        val isFlitTab: Boolean = false
    ) {
        companion object {
            const val so: String = "android"
        }
    }
}
