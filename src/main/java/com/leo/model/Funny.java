/*
 * Plain holder for one funny row: favourite flag, answer key, question, type and id.
 */
package com.leo.model;

public class Funny {
      public int fav;
      public String key;
      public String question;
      public String type;
      public String id;
}
