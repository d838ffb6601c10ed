/*
 * Contract for records that expose an id and a creation timestamp.
 */
package br.com.jalvolor.flit.core.model

import org.joda.time.LocalDateTime

interface Signable {

    val id: String

    val dateCreated: LocalDateTime

}
