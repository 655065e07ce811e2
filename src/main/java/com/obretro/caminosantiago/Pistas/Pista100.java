package com.obretro.caminosantiago.Pistas;

/** Subpista de tipo 100: una pista de texto libre, como Pista0. */
public class Pista100 extends Pista0 {
}
