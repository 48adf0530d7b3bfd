import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable
{
   private static byte[] byteStore;
   private static int counterValue;
   private static int stateValue;
   public static int errorFlag;
   public static int levelIndex;
   private static int cameraX;
   private static int[] coordCache;
   private static int activeSprites;
   private static int[] actors;
   private static boolean dirty3;
   private static int[] laraState;
   private static int objectCount;
   private static int[] bulletY;
   private static byte[] levelData;
   private static int[] blockEntries;
   private static int[] cameraState;
   private static int cameraIndex;
   private static Image[] tileImages;
   private static int laraFrameCount;
   private static Image[] laraImages;
   private static byte[] laraData;
   private static int enemyImageCount;
   private static Image[] enemyImages;
   private static byte[][] enemyData;
   private static int[] enemyImageBase;
   private static Image[] hazardImages;
   private static byte[][] hazardData;
   private static Image[] elementImages;
   private static byte[][] elementData;
   private static Image[] animImages;
   private static byte[][] animData;
   private static Image holdImage;
   private static byte[] holdData;
   private static short[] animTable;
   private static int[] cameraState2 = null;
   private static Image backBuffer;
   private static Graphics backGraphics;

   /**
    * Loads one stage per call, steps 0 to 3. Each level owns 6 bytes of levelData: +1 tile set, +2
    * element mask, +3 enemy mask, +4 hazard mask. Bit i of a mask enables item i.
    */
   private static void loadLevelAssets( int step )
   {
      try
      {
         switch ( step )
         {
            case 0:
               backBuffer = Image.createImage( 192, 240 );
               backGraphics = backBuffer.getGraphics();
               tileImages = new Image[2];
               tileImages[0] = ResourceLoader.loadImage( new StringBuffer().append( "/tiles" ).append( (int) levelData[levelIndex * 6 + 1] ).append( ".png" ).toString() );
               animTable = ResourceLoader.loadShorts( "/anim.bin" );
               break;
            case 1:
               laraData = RandomSource.loadMbn( "/lara_mb.mbn" );
               laraImages = new Image[RandomSource.frameCount( laraData )];
               laraFrameCount = laraImages.length;
               for ( int i = 0; i < laraFrameCount; i++ )
               {
                  laraImages[i] = ResourceLoader.loadImage( new StringBuffer().append( "/lara" ).append( i ).append( "_mb.png" ).toString() );
               }
               break;
            case 2:
               enemyImages = new Image[8];
               enemyData = new byte[8][];
               enemyImageBase = new int[8];
               enemyImageCount = 0;
               int mask = levelData[levelIndex * 6 + 3];
               int bit = 1;
               // Frames of all enabled enemies share the 8 slots of enemyImages, and
               // enemyImageBase records where each enemy starts. With mask 5 and 3 frames for
               // enemy 0, enemy 2 starts at slot 3. More than 8 frames in total ends in errorFlag.
               for ( int i = 0; i < 8; i++ )
               {
                  if ( ( mask & bit ) != 0 )
                  {
                     enemyData[i] = RandomSource.loadMbn( new StringBuffer().append( "/enemy" ).append( i ).append( "_mb.mbn" ).toString() );
                     int frames = RandomSource.frameCount( enemyData[i] );
                     enemyImageBase[i] = enemyImageCount;
                     for ( int f = 0; f < frames; f++ )
                     {
                        enemyImages[enemyImageCount] = ResourceLoader.loadImage( new StringBuffer().append( "/enemy" ).append( i ).append( f ).append( "_mb.png" ).toString() );
                        enemyImageCount++;
                     }
                  }
                  else
                  {
                     enemyData[i] = null;
                  }
                  bit <<= 1;
               }

               int hazMask = levelData[levelIndex * 6 + 4];
               hazardImages = new Image[8];
               hazardData = new byte[8][];
               bit = 1;
               for ( int i = 0; i < 8; i++ )
               {
                  if ( ( hazMask & bit ) != 0 )
                  {
                     hazardImages[i] = ResourceLoader.loadImage( new StringBuffer().append( "/haz" ).append( i ).append( ".png" ).toString() );
                     hazardData[i] = ResourceLoader.loadBytes( new StringBuffer().append( "/haz" ).append( i ).append( ".bin" ).toString() );
                  }
                  else
                  {
                     hazardImages[i] = null;
                     hazardData[i] = null;
                  }
                  bit <<= 1;
               }
               break;
            case 3:
               int elemMask = levelData[levelIndex * 6 + 2];
               elementImages = new Image[8];
               elementData = new byte[8][];
               bit = 1;
               for ( int i = 0; i < 8; i++ )
               {
                  if ( ( elemMask & bit ) != 0 )
                  {
                     // Elements 0 and 1 exist once per tile set, so their names carry the tile-set
                     // number. The others are shared.
                     if ( i < 2 )
                     {
                        elementImages[i] = ResourceLoader.loadImage( new StringBuffer().append( "/elements" ).append( i ).append( (int) levelData[levelIndex * 6 + 1] ).append( ".png" ).toString() );
                        elementData[i] = ResourceLoader.loadBytes( new StringBuffer().append( "/elements" ).append( i ).append( (int) levelData[levelIndex * 6 + 1] ).append( ".bin" ).toString() );
                     }
                     else
                     {
                        elementImages[i] = ResourceLoader.loadImage( new StringBuffer().append( "/elements" ).append( i ).append( ".png" ).toString() );
                        elementData[i] = ResourceLoader.loadBytes( new StringBuffer().append( "/elements" ).append( i ).append( ".bin" ).toString() );
                     }
                  }
                  else
                  {
                     elementImages[i] = null;
                     elementData[i] = null;
                  }
                  bit <<= 1;
               }
               // only the first anims set is loaded
               int animMask = 1;
               animImages = new Image[8];
               animData = new byte[8][];
               bit = 1;
               for ( int i = 0; i < 8; i++ )
               {
                  if ( ( animMask & bit ) != 0 )
                  {
                     animImages[i] = ResourceLoader.loadImage( new StringBuffer().append( "/anims" ).append( i ).append( ".png" ).toString() );
                     animData[i] = RandomSource.loadMbn( new StringBuffer().append( "/anims" ).append( i ).append( ".mbn" ).toString() );
                  }
                  else
                  {
                     animImages[i] = null;
                     animData[i] = null;
                  }
                  bit <<= 1;
               }

               holdImage = ResourceLoader.loadImage( "/fcholds.png" );
               holdData = ResourceLoader.loadBytes( "/fcholds.bin" );
         }
      }
      catch ( Exception e )
      {
         errorFlag = 1;
      }
      catch ( OutOfMemoryError e )
      {
         errorFlag = 1;
      }
      catch ( Error e )
      {
         errorFlag = 1;
      }
   }

   /**
    * Drops references so the heap can reclaim them. blockEntries is dropped in any case; the asset
    * sets only once Lara's frame array exists.
    */
   private static void releaseAssets()
   {
      blockEntries = null;
      if ( laraImages != null )
      {
         holdImage = null;
         holdData = null;
         for ( int i = 0; i < 8; i++ )
         {
            animImages[i] = null;
            animData[i] = null;
         }

         animImages = null;
         animData = null;

         for ( int i = 0; i < 8; i++ )
         {
            elementImages[i] = null;
            elementData[i] = null;
         }

         elementImages = null;
         elementData = null;

         for ( int i = 0; i < 8; i++ )
         {
            hazardImages[i] = null;
            hazardData[i] = null;
         }

         hazardData = null;
         hazardImages = null;

         for ( int i = 0; i < enemyImageCount; i++ )
         {
            enemyImages[i] = null;
         }

         enemyData = null;
         enemyImages = null;

         for ( int i = 0; i < laraFrameCount; i++ )
         {
            laraImages[i] = null;
         }

         laraData = null;
         laraImages = null;

         animTable = null;

         tileImages[1] = null;

         tileImages[0] = null;

         tileImages = null;

         if ( cameraState2 != null )
         {
            cameraState2 = null;
         }

         backGraphics = null;
         backBuffer = null;
      }
   }

   private static void drawActors( Graphics g, boolean isHud )
   {
      int[] arr = actors;
      int hudBase = 0;

      for ( int i = 0; i < activeSprites; i++ )
      {
         int base = i * 25;
         // Actors in state 3 or 4, or with flag 4, are skipped. Flag 0x20 puts an actor in the HUD
         // pass only.
         if ( arr[base + 13] != 4 && arr[base + 13] != 3 && ( arr[base + 20] & 4 ) == 0 && isHud == ( ( arr[base + 20] & 0x20 ) != 0 ) )
         {
            // World units are 1/256 of a tile and a tile is 12 pixels, so 512 becomes 512*12>>8 =
            // 24 pixels before the camera offset in blockEntries[0..1] is removed.
            int comp = arr[base] * 12 >> 8;
            int comp2 = arr[base + 1] * 12 >> 8;
            int j = arr[base + 6];
            int k = arr[base + 4];

            // Without flag 2 in the row, state 1 in field 12 switches to the next table row, which
            // must directly follow this one.
            if ( ( animTable[j * 6 + 5] & 2 ) == 0 && arr[base + 12] == 1 )
            {
               j++;
            }

            // Flag 1 counts frames back from the row's last frame. With a last frame of 5, frame 1
            // draws frame 4.
            if ( ( animTable[j * 6 + 5] & 1 ) != 0 )
            {
               k = animTable[j * 6 + 1] - k;
            }

            // Rows link through column 4 until -1, so one actor can draw several layered parts
            // with the same frame offset.
            while ( j != -1 )
            {
               int hi = arr[base + 21];
               if ( arr[base + 15] >= 19 )
               {
                  g.setClip( 0, 0, 176, 220 );
                  RandomSource.drawFrame( g, hazardImages[hi], hazardData[hi], animTable[j * 6] + k, comp - blockEntries[0], comp2 - blockEntries[1], 6 );
               }
               else
               {
                  RandomSource.drawFrame( g, enemyImages, enemyImageBase[hi], enemyData[hi], animTable[j * 6] + k, comp - blockEntries[0], comp2 - blockEntries[1] );
               }

               j = animTable[j * 6 + 4];
            }
         }
      }

      // The Lara overlay draws once per request, in the world pass only, and the request is then
      // cleared.
      if ( dirty3 && !isHud )
      {
         RandomSource.drawFrame( g, laraImages, 0, laraData, animTable[216], ( laraState[2] * 12 >> 8 ) - blockEntries[0], ( laraState[3] * 12 >> 8 ) - blockEntries[1] );
         dirty3 = false;
      }
   }

   /**
    * Object records are 20 ints: +0,+1 position, +2,+3 size in tiles, +4 frame, +6 animTable row,
    * +13 flags, +15 sheet, +19 vertical draw offset. Flag 1 makes an object drawable and flag 8
    * moves it to the front pass.
    */
   private static void drawObjects( Graphics g, boolean back )
   {
      g.setClip( 0, 0, 176, 220 );
      int maxX = blockEntries[12] - 256;
      int minX = blockEntries[10] - 256;
      int maxY = blockEntries[13] + 256;
      int minY = blockEntries[11] + 128;

      for ( int i = 0; i < objectCount; i++ )
      {
         int base = i * 20;
         if ( ( bulletY[base + 13] & 1 ) != 0 && back == ( ( bulletY[base + 13] & 8 ) == 0 ) )
         {
            int idx = bulletY[base + 4];
            // A negative frame hides the object.
            if ( idx >= 0 )
            {
               // A positive row adds that row's first frame as a base.
               if ( bulletY[base + 6] > 0 )
               {
                  idx += animTable[bulletY[base + 6] * 6];
               }

               // Without flag 0x80 the position is the top-left corner. With it, culling treats x
               // as the centre and y as the bottom edge.
               if ( ( bulletY[base + 13] & 0x80 ) == 0 )
               {
                  if ( bulletY[base] + ( bulletY[base + 2] << 8 ) > maxX && bulletY[base] < maxY && bulletY[base + 1] + ( bulletY[base + 3] << 8 ) > minX && bulletY[base + 1] < minY )
                  {
                     // Sheets 0 to 7 are element sheets; 8 and up index the anim sheets from 0.
                     if ( bulletY[base + 15] < 8 )
                     {
                        // Flag 0x200 clips drawing to the object's own box.
                        if ( ( bulletY[base + 13] & 0x200 ) != 0 )
                        {
                           g.setClip( ( bulletY[base] * 12 >> 8 ) - blockEntries[0], ( bulletY[base + 1] * 12 >> 8 ) - blockEntries[1], bulletY[base + 2] * 12, bulletY[base + 3] * 12 );
                        }
                        else
                        {
                           g.setClip( 0, 0, 176, 220 );
                        }

                        RandomSource.drawFrame( g, elementImages[bulletY[base + 15]], elementData[bulletY[base + 15]], idx, ( bulletY[base] * 12 >> 8 ) - blockEntries[0], ( ( bulletY[base + 1] + bulletY[base + 19] ) * 12 >> 8 ) - blockEntries[1], 6 );
                     }
                     else
                     {
                        RandomSource.drawFrame( g, animImages, bulletY[base + 15] - 8, animData[bulletY[base + 15] - 8], idx, ( bulletY[base] * 12 >> 8 ) - blockEntries[0], ( ( bulletY[base + 1] + bulletY[base + 19] ) * 12 >> 8 ) - blockEntries[1] );
                     }
                  }
               }
               else if ( bulletY[base] + ( bulletY[base + 2] << 8 >> 1 ) > maxX && bulletY[base] - ( bulletY[base + 2] << 8 >> 1 ) < maxY && bulletY[base + 1] > minX && bulletY[base + 1] - ( bulletY[base + 3] << 8 ) < minY )
               {
                  if ( bulletY[base + 15] < 8 )
                  {
                     g.setClip( 0, 0, 176, 220 );
                     RandomSource.drawFrame( g, elementImages[bulletY[base + 15]], elementData[bulletY[base + 15]], idx, ( bulletY[base] * 12 >> 8 ) - blockEntries[0], ( ( bulletY[base + 1] + bulletY[base + 19] ) * 12 >> 8 ) - blockEntries[1], 6 );
                  }
                  else
                  {
                     RandomSource.drawFrame( g, animImages, bulletY[base + 15] - 8, animData[bulletY[base + 15] - 8], idx, ( bulletY[base] * 12 >> 8 ) - blockEntries[0], ( ( bulletY[base + 1] + bulletY[base + 19] ) * 12 >> 8 ) - blockEntries[1] );
                  }
               }
            }
         }
      }

      // Cached items in coordCache (12 ints each, cameraX of them) draw only in the back pass.
      if ( back )
      {
         for ( int i = 0; i < cameraX; i++ )
         {
            int base = i * 12;
            if ( ( coordCache[base + 11] & 1 ) != 0 && coordCache[base] + ( coordCache[base + 2] << 8 >> 1 ) > maxX && coordCache[base] - ( coordCache[base + 2] << 8 >> 1 ) < maxY && coordCache[base + 1] > minX && coordCache[base + 1] - ( coordCache[base + 3] << 8 ) < minY )
            {
               g.setClip( 0, 0, 176, 220 );
               RandomSource.drawFrame( g, elementImages[coordCache[base + 5]], elementData[coordCache[base + 5]], coordCache[base + 6], ( coordCache[base] * 12 >> 8 ) - blockEntries[0], ( coordCache[base + 1] * 12 >> 8 ) - blockEntries[1], 6 );
            }
         }
      }
   }

   /**
    * Centres a level smaller than the 176x220 screen and sets the scroll limits. For w = 10 the
    * level is 120 pixels wide, the offset is (176-120)>>1 = 28, and both limits become -28, so it
    * cannot scroll. A size of 0 or less leaves the old limit in place.
    */
   private static void updateCamera( int w, int h )
   {
      int offsetX = 0;
      int offsetY = 0;

      if ( w * 12 < 176 && w > 0 )
      {
         offsetX = 176 - ( w * 12 ) >> 1;
      }

      if ( h * 12 < 220 && h > 0 )
      {
         offsetY = 220 - ( h * 12 ) >> 1;
      }

      blockEntries[2] = -offsetX;
      blockEntries[3] = -offsetY;

      if ( w > 0 )
      {
         blockEntries[4] = w * 12 - 176 + offsetX;
      }

      if ( h > 0 )
      {
         blockEntries[5] = h * 12 - 220 + offsetY;
      }
   }

   /**
    * The mode counter in blockEntries[9] restarts unless both the old and the new mode are 0.
    */
   private static void setSequence( int[] arr, int idx, int mode )
   {
      cameraState = arr;
      cameraIndex = idx;
      if ( mode != 0 || blockEntries[6] != 0 )
      {
         blockEntries[6] = mode;
         blockEntries[9] = 0;
      }
   }

   /**
    * Record layout used by the animation code: +4 frame, +5 tick, +6 animTable row, +7 last frame.
    * Each animTable row is 6 shorts.
    */
   private static void startAnimation( int[] arr, int idx, int animId )
   {
      arr[idx + 6] = animId;
      arr[idx + 4] = 0;
      arr[idx + 5] = 0;
      arr[idx + 7] = animTable[animId * 6 + 1];
   }

   /**
    * Advances one tick. A frame field of -1 means stopped, and nothing changes then. Each frame
    * lasts animTable[row+2]+1 calls, so a value of 2 holds each frame for three calls. Returns 1
    * only on the call that steps past the last frame of a row flagged 0x20.
    */
   private static int advanceAnimation( int[] arr, int idx )
   {
      int flags = 0;
      if ( arr[idx + 4] >= 0 )
      {
         int base = arr[idx + 6] * 6;
         arr[idx + 5]++;
         if ( arr[idx + 5] > animTable[base + 2] )
         {
            arr[idx + 5] = 0;
            arr[idx + 4]++;
            if ( arr[idx + 4] > arr[idx + 7] )
            {
               if ( ( animTable[base + 5] & 0x20 ) != 0 )
               {
                  flags = 1;
               }
               // Past the last frame with no follow-on row, flag 0x10 stops the animation, flag 4
               // holds the last frame, and otherwise the row loops from frame 0.
               if ( animTable[base + 3] == -1 )
               {
                  if ( ( animTable[base + 5] & 0x10 ) != 0 )
                  {
                     arr[idx + 4] = -1;
                  }
                  else if ( ( animTable[base + 5] & 4 ) != 0 )
                  {
                     arr[idx + 4]--;
                  }
                  else
                  {
                     arr[idx + 4] = 0;
                  }
               }
               else
               {
                  // A follow-on row restarts at frame 0 with its own last-frame limit.
                  startAnimation( arr, idx, animTable[base + 3] );
               }
            }
         }
      }
      return flags;
   }
}
