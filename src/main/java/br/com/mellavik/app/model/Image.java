package br.com.mellavik.app.model;

import java.io.Serializable;

/**
 * One stored image (church logo or member photo): the bytes of the picture as downloaded.
 */
public class Image implements Serializable {

    private byte[] image;

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }
}
