/*
 * Pairs a button label with the action run when it is clicked.
 */
package cz.quatano.kraps.dialog.data

class ButtonData(val title: StringResolver, val onClickListener: () -> Unit)
