/*
 * Robolectric tests for messaging, audio and file storage, built on CoreTest. The conversation
 * test round-trips a chat and two messages through the converters and Firestore, then through a
 * Parcel. The audio test records, saves and plays a clip, with ShadowMediaPlayer supplying the
 * media timeline. The storage test covers FileProvider image files, an upload that survives a
 * saved-state restore while offline, and a download.
 */
package br.com.jalvolor.flit.core

import android.app.Activity
import android.os.Bundle
import android.os.Parcel
import br.com.jalvolor.flit.core.context.*
import br.com.jalvolor.flit.core.extension.await
import br.com.jalvolor.flit.core.firebase.FirebaseCollection
import br.com.jalvolor.flit.core.firebase.converter.*
import br.com.jalvolor.flit.core.manager.*
import br.com.jalvolor.flit.core.model.*
import br.com.jalvolor.flit.core.storage.audio.*
import br.com.jalvolor.flit.core.storage.image.ImageFile
import com.google.firebase.storage.*
import kotlinx.coroutines.*
import org.joda.time.LocalDateTime
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

class MensagensArquivosTest : CoreTest() {
    /** Conversation and text/audio messages through converters and Firestore; hand-written parcels. */
    @Test
    fun conversaEMensagens() {
        entrarComoTerminal()
        val ana = UsuarioExterno.somenteId("u1")
        val eu = rodar { UsuarioContext.getInstance() }
        // The user list holds a duplicate, yet the resulting membros keep each id once in
        // first-seen order. usuario is the participant other than UID.
        val conversa = ConversaConverter().of(rodar { FirebaseCollection.chat().document("k1").get().await()!! }, listOf(ana, eu, ana), UID)
        assertEquals(listOf("Suporte", "u1", listOf("u1", UID)), listOf(conversa.titulo, conversa.usuario!!.id, conversa.membros))
        // toMap writes membros back as plain ids.
        assertEquals(listOf("u1", UID), rodar { ConversaConverter().toMap(conversa) }["membros"])
        // The audio message carries a delivery history and an audio length, size and uri, all of
        // which must survive both round trips.
        val audio = MensagemAudio(conversaId = "k1", mensagem = "", usuarioEnvioId = UID,
            historicoStatus = mapOf(Mensagem.StatusEnvio.ENTREGUE to mapOf("u1" to LocalDateTime(2024, 1, 2, 3, 4))))
            .apply { tempoAudio = "00:07"; tamanhoAudio = 2048; uriAudio = "a.mp3" }
        // Each message is written with toMap, read back from Firestore, and rebuilt with of, using
        // the signed-in user as the local reference.
        val (a, t) = listOf(audio, MensagemTexto(conversaId = "k1", mensagem = "olá", usuarioEnvioId = "u1")).map { m ->
            rodar { FirebaseCollection.mensagens("k1").document(m.id).run { set(MensagemConverter().toMap(m, conversa)).await(); get().await()!! } }
                .let { MensagemConverter().of(it, eu, "k1") }
        }
        // tipoAudio comes from the uri's extension, and usuarioLocal is true only for the message
        // that UID sent.
        assertEquals(listOf(Mensagem.Tipo.AUDIO, "00:07", 2048L, "a.mp3", "mp3", true), (a as MensagemAudio).run { listOf(tipo, tempoAudio, tamanhoAudio, uriAudio, tipoAudio, usuarioLocal) })
        // A message read back from the server reports status SERVIDOR.
        assertEquals(listOf(Mensagem.Tipo.TEXTO, "olá", false, Mensagem.StatusEnvio.SERVIDOR), t.run { listOf(tipo, mensagem, usuarioLocal, status) })
        val p = Parcel.obtain()
        // The conversation is written with the audio message inside, so the nested message parcel
        // code runs too.
        p.writeParcelable(conversa.copy(mensagens = listOf(audio)), 0)
        // Rewinds the parcel; without this, reading would start past the written data.
        p.setDataPosition(0)
        val c = p.readParcelable<Conversa>(Conversa::class.java.classLoader)!!
        // Apart from the messages, the read conversation equals the original.
        assertEquals(conversa, c.copy(mensagens = emptyList()))
        val lido = c.mensagens.single() as MensagemAudio
        // The audio subclass fields and the status history come back intact.
        assertEquals(listOf(audio.id, audio.historicoStatus, "00:07", 2048L), listOf(lido.id, lido.historicoStatus, lido.tempoAudio, lido.tamanhoAudio))
    }

    /** Records to a file named by the recording id, stopped when save returns; plays, pauses, ends, stops it and drops it on an error. */
    @Test
    fun gravaEReproduzAudio() {
        val act = abrir(Activity::class.java)
        val audio = AudioManager(CoroutineScope(Dispatchers.Main), act)
        assertTrue(rodar { audio.recorder.start {} } && audio.recorder.running)
        val id = audio.recorder.id
        // save stops the recording and returns cacheDir/record_audio/<id>.mp3.
        assertEquals(File(act.cacheDir, "record_audio/$id.mp3"), audio.recorder.save())
        assertFalse(audio.recorder.running)
        // Writes a clip under the recording id so that init can find it. init on the unknown id
        // "outro" later returns false.
        AudioFile(act).save(byteArrayOf(1, 2), id)
        // Every clip reports 1000 ms of audio and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        var fim = false
        var parou = 0
        assertTrue(rodar { audio.player.init(id, { fim = true }) { parou++ } })
        audio.player.start()
        assertTrue(audio.player.isPlaying(id))
        audio.player.pause()
        assertFalse(audio.player.isPlaying(id))
        audio.player.start()
        // Playing to the end fires the completion callback. stop then runs the stop callback
        // exactly once.
        esperar { fim }
        audio.stop()
        assertEquals(1, parou)
        assertFalse(rodar { audio.player.init("outro", {}) {} })
        // An error scheduled at 500 ms ends playback, and a later start on that player does not
        // resume it.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0).apply { scheduleErrorAtOffset(500, 1, 0) } }
        assertTrue(rodar { audio.player.init(id, {}) {} })
        audio.player.start()
        esperar { !audio.player.isPlaying(id) }
        audio.player.start()
        assertFalse(audio.player.isPlaying(id))
    }

    /** Local files with FileProvider uris; upload restored from the saved bundle; download. */
    @Test
    fun arquivosEStorage() {
        val img = ImageFile(app)
        // save drops the hyphen from the name, adds .jpg and returns a content uri under
        // image_files. get takes the same raw name.
        assertEquals("content://br.com.jalvolor.flitbox/image_files/ab.jpg", img.save(byteArrayOf(7), "a-b").toString())
        assertTrue(img.exists("ab.jpg") && !img.exists("c"))
        assertArrayEquals(byteArrayOf(7), img.get("a-b")!!.readBytes())
        val ref = FirebaseStorage.getInstance().getReference("contas/c1/fotos/m1.jpg")
        // With the network off, the first upload cannot finish, so its state is still pending when
        // it is saved to the bundle.
        conexao(false)
        val antes = StorageManager(appScope, null).apply { add(UploadJob(app, byteArrayOf(1), StorageMetadata(), "m1", ref) {}); start("m1") }
        val estado = Bundle().also(antes::onSaveInstanceState)
        var enviado = false
        // The second manager restores from the bundle. The stored bytes end as {1}, so the
        // restored upload for m1 is the one that runs, not the job added here with {2}.
        StorageManager(appScope, estado).apply {
            add(UploadJob(app, byteArrayOf(2), StorageMetadata(), "m1", ref) {})
            start("m1", { enviado = true }, {}, { _, _ -> }, {}, {})
        }
        conexao(true)
        esperar { enviado }
        assertArrayEquals(byteArrayOf(1), File(backend, "storage/contas/c1/fotos/m1.jpg").readBytes())
        val destino = File(app.cacheDir, "m1.jpg")
        var baixado = false
        // The download writes the uploaded bytes into the given cache file.
        DownloadJob(destino, "d1", ref).start({ null }, { baixado = true }, {}, { _, _ -> }, {}, {})
        esperar { baixado }
        assertArrayEquals(byteArrayOf(1), destino.readBytes())
    }
}
