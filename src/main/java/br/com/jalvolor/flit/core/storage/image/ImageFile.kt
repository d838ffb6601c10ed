/*
 * Wraps LocalFile storage under the "image_files" path, routing the name passed to each overridden
 * get, createFile, save and exists call through formatedName first, so callers can pass a raw id
 * or an already formatted name and reach the same file.
 */
package br.com.jalvolor.flit.core.storage.image

import android.content.Context
import android.net.Uri

import br.com.jalvolor.flit.core.file.LocalFile

import java.io.File

class ImageFile(context: Context) : LocalFile(context) {

    companion object {
        private const val extension = "jpg"
    }

    override val path = "image_files"

    override fun get(name : String) : File? {
        return super.get(formatedName(name))
    }

    override fun createFile(name: String): File {
        return super.createFile(formatedName(name))
    }

    override fun save(data: ByteArray, name: String): Uri {
        return super.save(data, formatedName(name))
    }

    override fun exists(name: String): Boolean {
        return super.exists(formatedName(name))
    }

    private fun protectedId(id : String) : String {
        return id.replace("-", "")
    }

    // Strips dashes and any existing extension, then appends a single ".jpg"
    private fun formatedName(id: String) : String {
        // For example, "a-b.jpg" becomes "ab.jpg", then "ab", then "ab.jpg", so reformatting a
        // formatted name leaves it unchanged.
        return protectedId(id).replace(".$extension", "") + ".$extension"
    }
}
