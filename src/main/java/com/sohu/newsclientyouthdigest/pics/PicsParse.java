/*
 * Passes its source to the DataParse constructor; recycle, getChannels and getListPhotos have
 * empty bodies, and getGalleryList always returns null.
 */
package com.sohu.newsclientyouthdigest.pics;

import com.sohu.newsclientyouthdigest.inter.DataParse;

import java.util.ArrayList;

public class PicsParse extends DataParse {
  
  public PicsParse(Object sour) {
    super(sour) ;
  }
  
  @Override
  public void recycle() {

  }
  
  
  public void getChannels(){
  }
  
  public void getListPhotos(){
  }
  
  public ArrayList<PhotoGallery.Gallery> getGalleryList(){
    return null ;
  }
}
