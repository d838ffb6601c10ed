/*
 * Assembles a UsuarioLocal from several Firestore documents: the user document from
 * FirebaseCollection.usuarios(), then its conta document, and the empresa and optional perimetro
 * documents nested under that conta. getById runs the reads one after another on Dispatchers.IO,
 * because each later path needs the contaId, empresaId or perimetroId found on the user. A missing
 * required document gives null rather than a partial result. The reference helpers only build
 * paths and do no reads.
 */
package br.com.jalvolor.flit.core.service

import br.com.jalvolor.flit.core.extension.await
import br.com.jalvolor.flit.core.extension.convert
import br.com.jalvolor.flit.core.extension.isValidAndExists
import br.com.jalvolor.flit.core.firebase.FirebaseCollection
import br.com.jalvolor.flit.core.firebase.converter.ContaConverter
import br.com.jalvolor.flit.core.firebase.converter.EmpresaConverter
import br.com.jalvolor.flit.core.firebase.converter.PerimetroConverter
import br.com.jalvolor.flit.core.firebase.converter.UsuarioConverter
import br.com.jalvolor.flit.core.model.Perimetro
import br.com.jalvolor.flit.core.model.StatusUsuario
import br.com.jalvolor.flit.core.model.UsuarioLocal

import com.google.firebase.firestore.DocumentReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UsuarioLocalService {

    companion object {


        /**
         * Builds the conta document reference without reading it; the empresa and perimetro
         * helpers nest their subcollections under this reference, so both also need the contaId.
         */
        internal fun getContaReference(id: String): DocumentReference {
            return FirebaseCollection.contas()
                    .document(id)
        }

        internal fun getEmpresaReference(contaId: String, id: String): DocumentReference {
            return getContaReference(contaId).collection("empresas").document(id)
        }

        internal fun getPerimetroReference(contaId: String, id: String): DocumentReference {
            return getContaReference(contaId).collection("perimetros").document(id)
        }

        /**
         * Returns null when the user, conta or empresa snapshot is null or fails isValidAndExists;
         * a missing perimetro does not fail the lookup.
         */
        suspend fun getById(id: String): UsuarioLocal? {

            return withContext(Dispatchers.IO) {

                // A null result from await ends the lookup with null before the snapshot itself is
                // checked.
                val usuarioDocumentSnapshot = FirebaseCollection.usuarios().document(id).get().await() ?: return@withContext null

                if (!usuarioDocumentSnapshot.isValidAndExists()) return@withContext null
                val usuario = usuarioDocumentSnapshot.convert(UsuarioConverter::class.java)

                // These reads use ids taken from the converted user, so they can only run after
                // it, each awaited in turn.
                val contaDocumentSnapShot = getContaReference(usuario.contaId)
                        .get()
                        .await() ?: return@withContext null

                val empresaDocumentSnapshot = getEmpresaReference(usuario.contaId, usuario.empresaId)
                        .get()
                        .await() ?: return@withContext null

                // Conta and empresa validity is checked together after both reads, so the empresa
                // read still happens even when the conta turns out invalid.
                if (!contaDocumentSnapShot.isValidAndExists() || !empresaDocumentSnapshot.isValidAndExists()) {
                    return@withContext null
                }

                // When the user has no perimetroId, no read is made and the snapshot stays null,
                // which leads to Perimetro.inativo() below.
                val perimetroDocumentSnapshot = if (usuario.perimetroId.isNotEmpty())
                    getPerimetroReference(usuario.contaId, usuario.perimetroId)
                            .get()
                            .await()
                else null


                val empresa = empresaDocumentSnapshot.convert(EmpresaConverter::class.java)
                val conta = contaDocumentSnapShot.convert(ContaConverter::class.java)
                // The result's perimetro, and so its perimetroId, comes from Perimetro.inativo()
                // whenever the snapshot or the converted value is null.
                val perimetro = perimetroDocumentSnapshot?.let { PerimetroConverter().of(it) } ?: Perimetro.inativo()
                // Status is read from the raw user snapshot, like the token and marcarPonto values
                // below, and it also decides autenticado.
                val status = UsuarioConverter().getStatus(usuarioDocumentSnapshot)

                // reconhecimentoFacial is on only when both the user and the conta enable it;
                // autenticado is false only for StatusUsuario.DEMITIDO.
                UsuarioLocal(
                        id = usuario.id,
                        nome = usuario.nome,
                        nomeCompleto = usuario.nomeCompleto,
                        pis = usuario.pis,
                        email = usuario.email,
                        avatarUrl = usuario.avatarUrl,
                        pin = usuario.pin,
                        empresaId = empresa.id,
                        contaId = conta.id,
                        perimetroId = perimetro.id,
                        reconhecimentoFacial = usuario.reconhecimentoFacial && conta.reconhecimentoFacial,
                        reconhecimentoFacialObrigatorio = usuario.reconhecimentoFacialObrigatorio,
                        conta = conta,
                        empresa = empresa,
                        tokenNotificacao = UsuarioConverter().getToken(usuarioDocumentSnapshot),
                        marcarPonto = UsuarioConverter().getMarcaPonto(usuarioDocumentSnapshot),
                        perimetro = perimetro,
                        status = status,
                        pontoFixo = false,
                        modoEsperaMinutos = -1,
                        autenticado = status != StatusUsuario.DEMITIDO
                )
            }
        }

    }
}
