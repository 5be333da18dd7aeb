/*
 * A variant with no dialog, whose rationale flag is always false.
 */
package cz.quatano.kraps

class RationalizedTypeNoDialog : RationalizedType(false)
