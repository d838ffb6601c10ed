/*
 * Stores audio recordings as mp3 files under the record_audio path, passing every name given to
 * get, createFile, save and exists through formatedName before LocalFile handles it.
 */
package br.com.jalvolor.flit.core.storage.audio

import android.content.Context
import android.net.Uri

import br.com.jalvolor.flit.core.file.LocalFile

import java.io.File

class AudioFile(context: Context) : LocalFile(context) {

    override val path: String = "record_audio"

    private fun protectedId(id: String) = id.replace("-", "")

    /**
     * Dashes and every ".mp3" are removed, then one extension is appended, so "a-b.mp3" and "ab"
     * both become "ab.mp3".
     */
    fun formatedName(id: String) = "${protectedId(id).replace(".${extension}", "")}.$extension"

    override fun get(name: String): File? {
        return super.get(formatedName(name))
    }

    override fun createFile(name: String): File {
        return super.createFile(formatedName(name))
    }

    override fun save(data: ByteArray, name: String): Uri {
        return super.save(data,formatedName(name) )
    }

    override fun exists(name: String): Boolean {
        return super.exists(formatedName(name))
    }

    companion object {
        private const val extension = "mp3"
    }
}
