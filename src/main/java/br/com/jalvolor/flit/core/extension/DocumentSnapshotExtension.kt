/*
 * Null-tolerant Firestore snapshot readers that return empty strings, collections or newDateTime()
 * instead of null, plus checks for existence, the FIELD_EXCLUIDO removal flag and pending local
 * writes.
 */
package br.com.jalvolor.flit.core.extension

import br.com.jalvolor.flit.core.model.FIELD_EXCLUIDO
import br.com.jalvolor.flit.core.utils.newDateTime

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QueryDocumentSnapshot

import org.joda.time.LocalDateTime

fun DocumentSnapshot.getStringSafe(field: String): String = this.getString(field).orEmpty()

/**
 * A missing or null date gives null; otherwise the Date becomes a LocalDateTime in the default
 * zone.
 */
fun DocumentSnapshot.getDateTime(field: String): LocalDateTime? =
    if (this.getDate(field) == null) null else LocalDateTime(this.getDate(field))

fun DocumentSnapshot.getDateTimeSafe(field: String): LocalDateTime = getDateTime(field) ?: newDateTime()

@Suppress("UNCHECKED_CAST")
fun <T, K> DocumentSnapshot.getMapSafe(field: String): Map<T, K> = this.get(field) as? Map<T, K> ?: mapOf()

@Suppress("UNCHECKED_CAST")
fun <T> DocumentSnapshot.getListSafe(field: String): List<T> = this.get(field) as? List<T> ?: listOf()

fun DocumentSnapshot?.isValid(): Boolean = this?.exists() ?: false

/**
 * A missing or null flag, or a null snapshot, counts as not removed.
 */
fun DocumentSnapshot?.isRemoved(): Boolean = this?.getBoolean(FIELD_EXCLUIDO) ?: false

/**
 * True only for a non-null, existing snapshot not flagged as removed.
 */
fun DocumentSnapshot?.isValidAndExists(): Boolean = this.isValid() && !this.isRemoved()

/**
 * False only when the snapshot has pending writes and also came from cache.
 */
fun DocumentSnapshot.isSavedInServer(): Boolean = !this.metadata.hasPendingWrites() || !metadata.isFromCache

fun DocumentSnapshot.isSynchronized(): Boolean = !this.metadata.hasPendingWrites()

fun QueryDocumentSnapshot.isSynchronized(): Boolean = !this.metadata.hasPendingWrites()
