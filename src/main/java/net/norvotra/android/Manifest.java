package net.norvotra.android;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest { 
      public static final class permission { 
            /**
             * Permission name made of the app package plus C2D_MESSAGE.
             */
            public static final String C2D_MESSAGE="net.norvotra.android.permission.C2D_MESSAGE"; 
      } 
}
