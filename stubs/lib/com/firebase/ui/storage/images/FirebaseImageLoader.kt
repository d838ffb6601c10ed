// Stand-in for com.firebaseui:firebase-ui-storage's FirebaseImageLoader (served, but its POM imports a
// firebase-bom that no registry here has): a Glide ModelLoader that reads a StorageReference through
// StorageReference.getFile. The app registers FirebaseImageLoader.Factory for StorageReference -> InputStream.
package com.firebase.ui.storage.images

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import com.google.firebase.FirebaseApp
import com.google.firebase.storage.StorageReference
import java.io.File
import java.io.InputStream

class FirebaseImageLoader : ModelLoader<StorageReference, InputStream> {
    class Factory : ModelLoaderFactory<StorageReference, InputStream> {
        override fun build(multiFactory: MultiModelLoaderFactory) = FirebaseImageLoader()

        override fun teardown() {}
    }

    override fun handles(model: StorageReference) = true

    override fun buildLoadData(model: StorageReference, width: Int, height: Int, options: Options) =
        ModelLoader.LoadData(ObjectKey(model.toString()), Fetcher(model))

    private class Fetcher(private val reference: StorageReference) : DataFetcher<InputStream> {
        private var file: File? = null
        private var stream: InputStream? = null

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            val file = File.createTempFile("storage", null, FirebaseApp.getInstance().applicationContext.cacheDir).also { file = it }
            reference.getFile(file)
                .addOnSuccessListener { callback.onDataReady(file.inputStream().also { stream = it }) }
                .addOnFailureListener { callback.onLoadFailed(it) }
        }

        override fun cleanup() {
            stream?.close()
            file?.delete()
        }

        // Cancelling does nothing in this stub, so a started download runs to its end;
        // FirebaseUI's fetcher cancels its stream task instead.
        override fun cancel() {}

        override fun getDataClass() = InputStream::class.java

        override fun getDataSource() = DataSource.REMOTE
    }
}
