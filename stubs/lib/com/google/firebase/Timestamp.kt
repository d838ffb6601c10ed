// Stand-in for com.google.firebase.Timestamp (firebase-firestore; firebase-common 19.3.0 lacks it):
// the members the project calls, at millisecond precision.
package com.google.firebase

import java.util.Date

class Timestamp(date: Date) : Comparable<Timestamp> {
    private val millis = date.time

    fun toDate() = Date(millis)

    override fun compareTo(other: Timestamp) = millis.compareTo(other.millis)

    override fun equals(other: Any?) = other is Timestamp && other.millis == millis

    override fun hashCode() = millis.hashCode()

    override fun toString() = "Timestamp(${toDate()})"
}
