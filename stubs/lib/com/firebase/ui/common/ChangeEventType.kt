// Stand-in for com.firebaseui:firebase-ui-common (served, but its firebase-ui POMs import a firebase-bom
// that no registry here has, so Maven cannot read them): the members the project calls.
package com.firebase.ui.common

enum class ChangeEventType { ADDED, CHANGED, REMOVED, MOVED }
