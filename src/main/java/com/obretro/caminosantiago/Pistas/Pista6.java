package com.obretro.caminosantiago.Pistas;

/** PICTOGRAMAS: la imagen de la pista y una respuesta escrita, que se comprueba como en Pista8. */
public class Pista6 extends Pista8 {
}
