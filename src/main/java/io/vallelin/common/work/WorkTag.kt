/*
 * Defines one top-level string constant, workTagKey, for the work package.
 */
package io.vallelin.common.work

const val workTagKey = "workTag"
