/*
 * Builds a looping pseudo-3D race course and projects the stretch ahead of the camera for a
 * RoadRenderer. loadTrack chooses a base track, sets the weather from the Moto settings, tints the
 * palette, sizes the course and calls generateSegments. generateSegments fills a ring of SlotTable
 * segments with curve (level) and height (kind) values and marker modes. updateCamera runs after
 * that each frame: it wraps trackX, scrolls the background offsets and writes 16 projected
 * segments into the renderer. All random choices use GameScreen.random, except the layout of a
 * fixed track.
 */
import java.util.Random;

public class Race
{
    /**
     * Set to half the base track length, so base length 451 gives 225 segments; each segment spans
     * 250 trackX units.
     */
    public int segmentCount;
    public int lapLength;
    public final int segmentSpan = 20; //<! Spacing between curve control points in track generation
    public final int trackWidth = 200;
    public final int trackHeight = 100;
    public final int dimPercent = 70; //< Brightness percent of the darkened track
    public final int halfRoadWidth = 150; //< Half road width used for the road edges
    
    /**
     * Ring of segments indexed 0..segmentCount-1; index 0 is the start line.
     */
    public SlotTable[] segments;
    
    public int skyColor[] = new int[3];
    
    public int segmentIndex; //<! Camera segment 0-segmentCount
    public int segmentOffset; //<! From 0 to 249
    public int trackX = 0; //<!Increase to move forward
    
    public int roadColor[] = new int[3];
    public int groundColor[] = new int[3];
    public int lineColors[] = new int[3];
    public int sideColors[] = new int[3];
    
    public String trackName;
    
    public int laps;
    
    /**
     * For track 8 this holds the randomly chosen base track 0-7, not 8.
     */
    public int trackId;    
    public int weather; //< Weather0-4
    /**
     * Only loadTrack sets this: 2 when weather is 2, otherwise 0.
     */
    public int crosswind;    //< 0 or 2
    
    /**
     * Drawn once per generateSegments call; updateCamera uses noiseSeed%50 as the x of
     * single-entry markers.
     */
    public int noiseSeed;
    
    /**
     * updateCamera keeps this and hillOffset in 0..127.
     */
    public int curveOffset; //<! Offset for draw background
    public int hillOffset;    
    
    /**
     * These three tables have one entry per base track 0-7.
     */
    public final byte farBackgrounds[] = {0, 1, 1, 3, 2, 3, 2, 1};
    public final byte nearBackgrounds[] = {0, 1, 2, 2, 2, 1, 2, 2};
    public final byte weatherByTrack[] = {0, 0, 2, 1, 2, 4, 0, 3}; //< Weather type per track
    
    /**
     * Writes three channels into colorsOut from colorsIn according to weather; both arrays need at
     * least three elements.
     */
    public void tintColors(int colorsOut[], short colorsIn[])
    {
        if (weather == 1)
        {
            //Night
            colorsOut[0] = colorsIn[0]*dimPercent/100;
            // Night scales each channel to 70 percent with integer division, so 200 becomes 140.
            colorsOut[1] = colorsIn[1]*dimPercent/100;
            colorsOut[2] = colorsIn[2]*dimPercent/100;
        }
        else
        if (weather == 3)
        {
            //Fog
            colorsOut[0] = (colorsIn[0]+colorsIn[0]+colorsIn[1]+colorsIn[2])/4;
            // Each fog channel counts its own value twice plus the other two, divided by 4. Sky
            // (0,168,255) gives red 423/4=105, green 591/4=147 and blue 678/4=169.
            colorsOut[1] = (colorsIn[1]+colorsIn[0]+colorsIn[1]+colorsIn[2])/4;
            colorsOut[2] = (colorsIn[2]+colorsIn[0]+colorsIn[1]+colorsIn[2])/4;
            // The +90 lift is capped at 255, so the sky example ends as (195,237,255).
            colorsOut[0] = Math.min(colorsOut[0]+90, 255);
            colorsOut[1] = Math.min(colorsOut[1]+90, 255);
            colorsOut[2] = Math.min(colorsOut[2]+90, 255);            
        } else
        if (weather == 4)
        {
            //Rain
            colorsOut[0] = colorsIn[0]*60/100;
            // Rain keeps 60 percent of each channel, with no lift.
            colorsOut[1] = colorsIn[1]*60/100;
            colorsOut[2] = colorsIn[2]*60/100;
        } else {
            //Other
            colorsOut[0] = colorsIn[0];
            colorsOut[1] = colorsIn[1];
            colorsOut[2] = colorsIn[2];
        }
    }
    
    /**
     * Track number 8 means random. The name, colors and weather come from one random base track,
     * and length, laps, images and layout come from a second random draw.
     */
    public void loadTrack(int trackNumber)
    {
        short baseTrackLength[] = {451, 500, 378, 444, 467, 444, 382, 477};
        byte baseLapLength[] = {3, 3, 4, 3, 3, 4, 3, 3};
        short skyColors[][] = 
        {
            new short[]{0, 168,255},//
            new short[]{0, 168,255},//
            new short[]{0, 168,255},//
            new short[]{0, 168,255},//
            new short[]{0, 168,255},//
            new short[]{0, 168,255},//
            new short[]{0, 168,255},//
            new short[]{0, 168,255}
        };
        short roadColorsByTrack[][] = 
        {
            {160,160,160},//
            {200,200,200},//
            {180,180,220},//
            {210,150,150},//
            {160,160,160},//
            {140,140,160},//
            {150,150,150},//
            {140,140,160} //
        };
        short groundColorsByTrack[][] = 
        {
            {168,151,121},//
            {140,235,99},//
            {120,210,80},//
            {150,175,49},//
            {0,155,0},//
            {120,210,70}, //
            {110,220,90}, //
            {110,220,90}  //
        };
        short lineColorsByTrack[][] = 
        {
            {255,255,255},//
            {255,255,255},//
            {255,255,0},//
            {255,255,255},//
            {200,200,200}, //
            {255,255,0},   //
            {255,255,255}, //
            {255,255,255} //
        };
        short sideColorsByTrack[][] = 
        {
            {0,0,200},//
            {255,0,0},//
            {0,0,200},//
            {255,0,0},//
            {255,0,0},   //
            {255,0,0},   //
            {0,0,0},//
            {0,0,210} //
        };        
        final long seeds[] = {17,121,443,47,7987,3689,9745,957};
        byte laps[] = {3,2,2,3,2,2,2,2};
        boolean isRandom = false;
        trackId = trackNumber;
        if (trackNumber == 8)
        {
            isRandom = true;
            // The remainder of nextInt()%8 lies in -7..7, so abs gives 0..7.
            trackNumber = Math.abs(GameScreen.random.nextInt()%8);
        }
        trackId = trackNumber;
        trackName = GameScreen.instance.texts[2][trackNumber];
        // A random track uses name entry 8 instead of the base track's name.
        if (isRandom) trackName = GameScreen.instance.texts[2][8];
        weather = 0;
        
        // Race mode 1 reads the championship weather switch; every other mode reads the general
        // one. With the switch off, weather stays 0 and the colors are copied unchanged.
        if (GameScreen.raceMode == 1)
        {
            if (Moto.championshipWeather == true)
            {
                weather = weatherByTrack[trackNumber];
            }
        }
        else
        {
            if (Moto.weatherEnabled == true)
            {
                weather = weatherByTrack[trackNumber];
            }
        }
            
        
        // For a random track with weather enabled, the per-track weather is replaced by a random
        // value 0..4.
        if (isRandom && (GameScreen.raceMode == 1 ? Moto.championshipWeather : Moto.weatherEnabled) == true) weather = Math.abs(GameScreen.random.nextInt()%5);
        
        // Tinting must follow the weather choice, because tintColors reads the weather field.
        tintColors(roadColor, roadColorsByTrack[trackNumber]);
        tintColors(groundColor, groundColorsByTrack[trackNumber]);
        tintColors(lineColors, lineColorsByTrack[trackNumber]);
        tintColors(sideColors, sideColorsByTrack[trackNumber]);        
        tintColors(skyColor, skyColors[trackNumber]);
        
        crosswind = 0;
        if (weather == 2)
        {
            //Snow
            crosswind = 2;
        }
        

        // From here on trackNumber can differ from trackId, so the geometry need not match the
        // colors or name.
        if (isRandom) trackNumber = Math.abs(GameScreen.random.nextInt()%8);
        // Length 451 gives 225 segments, because integer division drops the remainder.
        segmentCount = baseTrackLength[trackNumber]/2;
        lapLength = baseLapLength[trackNumber];
        this.laps = laps[trackNumber];
        
        GameScreen.loadTrackImages(trackNumber);

        System.gc();

        // A random track gets a fresh layout seed each load; a fixed track uses its table seed, so
        // its layout repeats.
        if (isRandom) generateSegments(GameScreen.random.nextInt());
        else
        generateSegments(seeds[trackNumber]);        
    }    
    
    /**
     * Return segment in course
     */
    public SlotTable segmentAt(int index)
    {
        while(index >=segmentCount) index-=segmentCount;
        while(index <0) index+=segmentCount;        
        // The loops above wrap index by whole laps, so with 225 segments, index -1 maps to 224 and
        // 450 maps to 0.
        return segments[index]; 
    }
    
    /**
     * Works in five passes: base modes, control points, linear fill, smoothing, then roadside
     * markers on sharp curves. segmentCount must be set first.
     */
    public void generateSegments(long seed)
    {
        noiseSeed = GameScreen.random.nextInt();
        int mDistance;
        int maxWidth = 100;
        
        segments = new SlotTable[segmentCount];

        // The layout is drawn from a generator of its own seeded here, so each fixed track always
        // builds the same layout and later GameScreen.random calls stay random; noiseSeed is drawn
        // from GameScreen.random and so still varies per load.
        java.util.Random random = new java.util.Random(seed);

        for (int n = 0; n < segmentCount; n++)
        {
            mDistance = 25600*n/segmentCount;
            segments[n] = new SlotTable();
            // slotCount is the segment's start distance along the lap in trackX units.
            segments[n].slotCount = n * 250;
            // Every sixth segment gets mode 3 with status 0. The branches below can overwrite that
            // mode.
            if (n % 6 == 0)
            {
                segments[n].status = 0;
                segments[n].mode = 3;
            }
            
            // Only the first matching branch applies. With night (1) weather, n=144 is not a
            // multiple of 134, so it falls through and gets -5.
            if (weather  == 4 && n % 72 == 0)
                {
                    segments[n].mode = -2;
                }else
                if (weather  == 1 && n % 134 == 0)
                {
                    segments[n].mode = -2;
                }else if (weather == 3 && n % 144 == 0)
                {
                    segments[n].mode = -4;
                } else
                if (n % 144 == 0)
                { segments[n].mode = -5;}     

            // segmentSpan*5/2 is 50, so segments 1, 51, 101 and so on get mode -1, overriding the
            // earlier choices.
            if (n % (segmentSpan*5/2) == 1 )
            {
                segments[n].mode = -1;
            }
        }
        
        //First segment marks the start
        segments[0].mode = -3;

        // Control points sit at n+10 for n=40,60,... while n < segmentCount-40, which keeps the
        // later neighbour reads in range.
        for (int n = segmentSpan*2; n < segmentCount-segmentSpan*2; n += segmentSpan)
        {
            // nextInt()%100 lies in -99..99. The next two lines push nonzero values 100 further
            // from zero, so curves are 101..199 in size or exactly 0.
            segments[n+segmentSpan/2].level = (short) ((random.nextInt() % maxWidth));
            if (segments[n+segmentSpan/2].level < 0) segments[n+segmentSpan/2].level -= 100;
            if (segments[n+segmentSpan/2].level > 0) segments[n+segmentSpan/2].level += 100;
            
            // Height control values lie in -69..69.
            segments[n+segmentSpan/2].kind = (byte) ((random.nextInt() % 70)); 
        }
        // Fills the 20 segments from each earlier control point (at n-10) up to the segment before
        // the current one (at n+10), by linear steps.
        for (int n = segmentSpan*2; n < segmentCount-segmentSpan*2; n += segmentSpan)
        {
            short baseWidth = segments[n-segmentSpan+segmentSpan/2].level;
            // The step uses 10-bit fixed point. Going from 0 to 150 gives (150<<10)/20=7680 per
            // segment, so m=10 gives 76800>>10=75.
            int incW =  (segments[n+segmentSpan/2].level-baseWidth)<<10;
            incW = incW / segmentSpan;
            byte baseCurve = segments[n-segmentSpan+segmentSpan/2].kind;
            int incC = (segments[n+segmentSpan/2].kind-baseCurve)<<10;
            incC = incC / segmentSpan;
            for (int m = 0; m < segmentSpan; m++)
            {
                segments[n+m-segmentSpan+segmentSpan/2].level = (short) (baseWidth + ((incW*m)>>10));
                segments[n+m-segmentSpan+segmentSpan/2].kind = (byte) (baseCurve + ((incC*m)>>10));
            }
        }
        // Smoothing averages segments n-1..n+2 in place, so segment n-1 is already smoothed when
        // it is read. >>2 rounds negative sums down.
        for (int n = segmentSpan*2; n < segmentCount-segmentSpan*2; n++)
        {
            segments[n].level = (short) ((segments[n-1].level + segments[n].level + segments[n+1].level + segments[n+2].level)>>2);
            segments[n].kind = (byte) ((segments[n-1].kind + segments[n].kind + segments[n+1].kind + segments[n+2].kind)>>2);
        }
        
        for (int n = 0; n < segmentCount; n++)
        {            
            // Every fourth segment (segmentSpan/5) whose smoothed curve exceeds 90 either way
            // becomes mode 4 and stores its curve in status. This runs last, so it overrides every
            // earlier mode.
            if (Math.abs(segments[n].level) > 90 && n%(segmentSpan/5)==0)
            {
                segments[n].mode = 4;
                segments[n].status = segments[n].level;
            }
        }
        System.gc();
    }

    /**
     * Needs generateSegments to have run, and reads rider 0's speed. lf must provide at least 32
     * points and 16 segments.
     */
    public void updateCamera(RoadRenderer lf)
    {
        int n, mDistance, scale, depth, ofs;
        
        // A single correction per bound assumes trackX moved by less than one lap since the last
        // call.
        if (trackX >= segmentCount*250)
            trackX -= segmentCount*250;
        if (trackX < 0)
            trackX += segmentCount*250;
        
        // With trackX 1300: segment 5, offset 50.
        segmentIndex = trackX/250; 
        segmentOffset = (trackX % 250);
        
        // Two edge points per visible segment, so 32 points cover 16 segments.
        lf.visibleCount = 16 * 2;
         
        // Both background offsets scroll by the current segment's curve times speed. The hill
        // layer scrolls about 1.8 times faster and wraps into 0..127.
        curveOffset -= (segments[segmentIndex].level*GameScreen.riders[0].speed/4500);
        hillOffset -= (segments[segmentIndex].level*GameScreen.riders[0].speed/2500);
        if (curveOffset >= 128) curveOffset -= 128;
        if (curveOffset<0) curveOffset += 128;        
        if (hillOffset >= 128) hillOffset -= 128;
        if (hillOffset<0) hillOffset += 128;        
        
        for (n = 0; n < lf.visibleCount; n+=2)
        {
            // Looks up segments segmentIndex to segmentIndex+15, wrapping past the lap end at most
            // once.
            mDistance = segmentIndex + n/2;
            ofs = 0;
            // After wrapping, ofs adds one lap length, so distances keep increasing across the
            // start line.
            if (mDistance >= segmentCount)
            {
                mDistance -= segmentCount;
                ofs += segmentCount*250;
            }
            // segmentOffset/10 is 0..24, so the nearest depth runs 1..25 and the farthest
            // 376..400, and it shrinks smoothly as the camera advances.
            depth = (n/2+1) * 25 - segmentOffset/10;
            scale = depth;
            
            lf.points[n].x = (0 - halfRoadWidth);
            // Offsets grow with the square of depth; level 150 at scale 100 shifts x by
            // 150*10000/50000 = 30.
            lf.points[n].x += (segments[mDistance].level*scale*scale/(100*500));
            lf.points[n].y = 55;
            // Height shifts half as strongly as curve: kind 60 at scale 400 adds
            // 60*160000/100000=96 to y.
            lf.points[n].y += (segments[mDistance].kind*scale*scale/(100*1000));
            // Distance is relative to the camera: the segment's start minus the offset already
            // travelled into the current segment.
            lf.points[n].distance = segments[mDistance].slotCount - segmentOffset + ofs;
            
            lf.points[n+1].x = (0 + halfRoadWidth);
            lf.points[n+1].x += (segments[mDistance].level*scale*scale/(100*500));
            lf.points[n+1].y = 55;
            lf.points[n+1].y += (segments[mDistance].kind*scale*scale/(100*1000));
            lf.points[n+1].distance = segments[mDistance].slotCount - segmentOffset + ofs;
            
            // Renderer slots are filled in reverse, so the nearest segment (n=0) lands in slot 15
            // and the farthest in slot 0.
            lf.segments[(lf.visibleCount-n)/2-1].mode = segments[mDistance].mode;
            lf.segments[(lf.visibleCount-n)/2-1].slotCount = segments[mDistance].slotCount;
            lf.segments[(lf.visibleCount-n)/2-1].level = segments[mDistance].level;
            lf.segments[(lf.visibleCount-n)/2-1].status = segments[mDistance].status;
            
            // Modes 3 and 4 get two entries, 70 units outside the left and right road edges.
            if (segments[mDistance].mode > 0)
            {
                segments[mDistance].allocateSlots(2);
                segments[mDistance].entries[0].x = lf.points[n].x - 70;
                segments[mDistance].entries[0].y = lf.points[n].y;
                segments[mDistance].entries[0].distance = lf.points[n].distance;
                segments[mDistance].entries[1].x = lf.points[n+1].x + 70;
                segments[mDistance].entries[1].y = lf.points[n+1].y;
                segments[mDistance].entries[1].distance = lf.points[n+1].distance;
            }

            // Mode 0 drops both arrays, so the renderer slot gets null for them below.
            if (segments[mDistance].mode == 0)
            {
                segments[mDistance].entries = null;
                segments[mDistance].values = null;
            }

            if (segments[mDistance].mode == -2|| segments[mDistance].mode == -4 || segments[mDistance].mode == -5)
            {
                segments[mDistance].allocateSlots(1);
                // noiseSeed may be negative, so x lies in -49..49.
                segments[mDistance].entries[0].x = noiseSeed%50;
                segments[mDistance].entries[0].y = lf.points[n].y;
                segments[mDistance].entries[0].distance = lf.points[n].distance;
            }

            // Mode -1 requests seven entries. Entries 0-3 flank the road at 70 and about 140 units
            // outside the edges. Entries 4-6 sit at x=0 with negated y values. Most distances are
            // pulled back 125, half a segment.
            if (segments[mDistance].mode == -1)
            {

                segments[mDistance].allocateSlots(7);    
                segments[mDistance].entries[5].x = 0;
                segments[mDistance].entries[5].y = -lf.points[n].y;
                segments[mDistance].entries[5].distance = lf.points[n].distance-125;
                segments[mDistance].entries[6].x = 0;
                segments[mDistance].entries[6].y = -lf.points[n+1].y*2;
                segments[mDistance].entries[6].distance = lf.points[n+1].distance-125;                
                segments[mDistance].entries[4].x = 0;
                segments[mDistance].entries[4].y = -lf.points[n+1].y;
                // Entry 4 lies 75 units past the segment start: 200 forward, minus the shared 125.
                segments[mDistance].entries[4].distance = lf.points[n+1].distance + 200 - 125;
                
                segments[mDistance].entries[2].x = lf.points[n+1].x + 70 * 2;
                segments[mDistance].entries[2].y = -lf.points[n+1].y-10;
                segments[mDistance].entries[2].distance = lf.points[n+1].distance-125;
                segments[mDistance].entries[3].x = lf.points[n+1].x + 70;
                segments[mDistance].entries[3].y = lf.points[n+1].y;
                segments[mDistance].entries[3].distance = lf.points[n+1].distance-125;
                segments[mDistance].entries[0].x = lf.points[n].x - 70;
                segments[mDistance].entries[0].y = -lf.points[n].y-10;
                segments[mDistance].entries[0].distance = lf.points[n].distance-125;
                segments[mDistance].entries[1].x = lf.points[n].x - 70 * 2-50;
                segments[mDistance].entries[1].y = lf.points[n].y;
                segments[mDistance].entries[1].distance = lf.points[n].distance-125;
            }            
        
            // The renderer slot refers to the same entries and values arrays as the course
            // segment, so later writes to one appear in the other. Mode -3 segments keep whatever
            // arrays they already had.
            lf.segments[(lf.visibleCount - n)/2-1].entries = segments[mDistance].entries;
            lf.segments[(lf.visibleCount - n)/2-1].values = segments[mDistance].values;
        }
    }
}
