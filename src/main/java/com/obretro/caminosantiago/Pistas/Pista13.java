package com.obretro.caminosantiago.Pistas;

/** POST: el archivo de la pista y una respuesta escrita, que se comprueba como en Pista8. */
public class Pista13 extends Pista8 {
}
