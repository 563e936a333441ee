package com.allefen.content.model;

/**
 * The airing of a program that a screen shows; it is handed on with the program it belongs to.
 */
public class ProgramAiring {
}
