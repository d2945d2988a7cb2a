/*
 * Builds threads whose name depends on kind. Kinds 0 and 1 create plain threads, and kinds 2 to 4
 * use ThreadUtils.newNamedThread with a true flag. Any other kind gets the cast-image-manifest
 * name. Every thread from one factory shares one name.
 */
package app.system;

import app.cast.ThreadUtils;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
     public final int kind;

     public NamedThreadFactory(int kind) {
         this.kind = kind;
     }

     @Override
     public final Thread newThread(Runnable r) {
         switch (kind) {
             case 0:
                 return new Thread(r, "web-page-state");
             case 1:
                 return new Thread(r, "web-page-probe");
             case 2:
                 return ThreadUtils.newNamedThread(r, "CastHlsLoadFacts", true);
             case 3:
                 return ThreadUtils.newNamedThread(r, "product-legal-worker", true);
             case 4:
                 return ThreadUtils.newNamedThread(r, "startup-release", true);
             default:
                 return ThreadUtils.newNamedThread(r, "cast-image-manifest", true);
         }
     }
}
