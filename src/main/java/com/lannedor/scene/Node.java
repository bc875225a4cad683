package com.lannedor.scene;

/** A node of a screen's scene (BaseScreen.objects). Its members come with the deck screen's scene. */
public class Node {
}
