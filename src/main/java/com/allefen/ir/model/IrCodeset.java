package com.allefen.ir.model;

/**
 * The IR code of one command of a device. Only what the widget reads (a device's commands are
 * keyed by name to their codesets); the IR issue gives it its codes.
 */
public class IrCodeset {
}
