/*
 * Draws one frame of a pseudo-3D race view: sky and ground bands, two horizontally scrolling
 * background layers, then one strip per road segment, each with ground colour, road surface, an
 * optional sign or object sprite, and any opponents whose distance falls in that segment. render
 * first fills screenCoords through projectPoints and stores the Race in scene, and drawSegment
 * depends on both. Besides drawing, render updates rider state (position, tick, lean flag) as it
 * goes. It then projects rider 0 and overlays weather marks at random positions.
 */
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;

public class RoadRenderer {

  /**
   * The sky fills y 16 to 84 (60-44, height 69) and the ground starts at 83 (60+23).
   */
  public final int horizon = 60;
  /**
   * The strip loop runs while p < visibleCount*2, stepping by 4, so 32 gives at most 16 strips,
   * matching the 16 entries of depthTable.
   */
  public int visibleCount = 32;
  public final int maxSegments = 32;
  public final int startIndex = 0;
  public final int pointCount = 64;

  public int originX;
  public int originY;
  public Position[] points = new Position[64];
  public SlotTable[] segments = new SlotTable[32];
  /**
   * Holds 64 x,y pairs; each strip reads 8 ints (four points) from offset p.
   */
  public int[] screenCoords = new int[128];
  public int width;
  public int height;
  public int offsetX = 28;
  public int offsetY = 40;

  /**
   * Indexed by strip number p/4 (0..15); scales sprite depth and rider tick through (5 - depth).
   */
  public final byte[] depthTable = new byte[] { 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 2, 3, 3, 4, 5 };
  public Race scene;

  /**
   * Scratch position refilled by resetSpark before each weather mark.
   */
  public int sparkX;
  public int sparkY;

  /**
   * Preallocates the projection points and segment slots that every render reuses.
   */
  public RoadRenderer(int x, int y, int screenW, int screenH) {
    this.originX = x;
    this.originY = y;
    this.width = screenW;
    this.height = screenH;
    for (int i = 0; i < 64; i++) {
      this.points[i] = new Position(0, i, 0);
    }
    for (int i = 0; i < 32; i++) {
      this.segments[i] = new SlotTable();
    }
  }

  public void render(Graphics g, Position position, Race scene, int startSegment) {
    // With count 32, point i lands in slot 31-i, so for startSegment s only slots s..31 are
    // refreshed, matching the loop start p = 2s.
    projectPoints(position, points, screenCoords, maxSegments, startSegment);
    this.scene = scene;
    g.setColor(Graphics.getColorOfRGB(this.scene.skyColor[0], this.scene.skyColor[1], this.scene.skyColor[2]));
    // Five times per 400-frame cycle the sky goes black, white, black over three frames (for
    // example 150, 151, 152); other frames keep the sky colour.
    if (scene.weather == 4) {
      int i = GameScreen.frameCounter % 400;
      switch (i) {
      case 150:
      case 152:
      case 206:
      case 208:
      case 216:
      case 218:
      case 300:
      case 302:
      case 370:
      case 372:
        g.setColor(0);
        break;
      case 151:
      case 207:
      case 217:
      case 301:
      case 371:
        g.setColor(0xffffff);
        break;
      }
    }

    g.fillRect(originX, horizon - 44, width, 69);
    g.setColor(Graphics.getColorOfRGB(scene.groundColor[0] * 90 / 100, scene.groundColor[1] * 90 / 100,
        scene.groundColor[2] * 90 / 100));

    g.fillRect(originX, horizon + 23, width, height - horizon - 30);

    // Each layer is drawn twice, 128 px apart, to cover the screen while scrolling; both end at y
    // 83, where the ground starts (37+23+23 and 44+23+16).
    drawClipped(-GameScreen.race.curveOffset, 37, GameScreen.backgrounds[0], 23);
    drawClipped(-GameScreen.race.curveOffset + 128, 37, GameScreen.backgrounds[0], 23);
    drawClipped(-GameScreen.race.hillOffset, 44, GameScreen.backgrounds[1], 16);
    drawClipped(-GameScreen.race.hillOffset + 128, 44, GameScreen.backgrounds[1], 16);

    // p counts ints in screenCoords; each strip spans two points (4 ints), and p/4 picks its
    // SlotTable. The label lets a missing object end the whole loop.
    segmentLoop:
    for (int p = startSegment * 2; p < visibleCount * 2; p += 4) {
      SlotTable r = segments[p / 4];

      // road lighting
      if ((GameScreen.race.segmentIndex + p / 4) % 2 == 0) {
        g.setColor(Graphics.getColorOfRGB(Math.max(GameScreen.race.groundColor[0] - p, 0),
            Math.max(GameScreen.race.groundColor[1] - p, 0), Math.max(GameScreen.race.groundColor[2] - p, 0)));
        if (r.mode == -1) {
          g.setColor(Graphics.getColorOfRGB(GameScreen.race.groundColor[0] / 2, GameScreen.race.groundColor[1] / 2,
              GameScreen.race.groundColor[2] / 2));
        }
      } else {
        g.setColor(Graphics.getColorOfRGB(Math.max(GameScreen.race.groundColor[0] * 90 / 100 - p, 0),
            Math.max(GameScreen.race.groundColor[1] * 90 / 100 - p, 0),
            Math.max(GameScreen.race.groundColor[2] * 90 / 100 - p, 0)));
        if (r.mode == -1) {
          g.setColor(Graphics.getColorOfRGB(GameScreen.race.groundColor[0] * 90 / 100 / 2,
              GameScreen.race.groundColor[1] * 90 / 100 / 2, GameScreen.race.groundColor[2] * 90 / 100 / 2));
        }
      }
      // Runs after either branch, so a mode -1 strip always gets the halved 90% ground colour.
      if (r.mode == -1) {
        g.setColor(Graphics.getColorOfRGB(GameScreen.race.groundColor[0] * 90 / 100 / 2,
            GameScreen.race.groundColor[1] * 90 / 100 / 2, GameScreen.race.groundColor[2] * 90 / 100 / 2));
      }

      int top = screenCoords[p + 1];
      int bottom = screenCoords[p + 5];

      // A negative height (bottom above top) becomes 0, and the top is clamped to the screen.
      g.fillRect(originX, Math.max(0, top), width, Math.max(bottom - top, 0));
      drawSegment(g, p, r);

      if (r.mode > 0) {
        switch (r.mode) {
        case 4: // arrow sign
          // With count 2, entry 0 lands in values[2..3] and entry 1 in values[0..1]. The arrow
          // grows with p: at p=32, w=16 and h=8.
          projectPoints(position, r.entries, r.values, 2, 0);
          g.setColor(0x808080 + (p / 4) * 0x080808);
          int w = p / 2;
          int h = p / 4;
          // Status 0 or below builds the arrow rightward from values[0]; otherwise it builds
          // leftward from values[2].
          if (r.status <= 0) {
            g.fillRect(r.values[0], r.values[1] - 2 * h / 3, w, h / 3);
            g.fillRect(r.values[0] + 5 * w / 8, r.values[1] - h, w / 8 + 1, h);
            g.fillRect(r.values[0] + 6 * w / 8, r.values[1] - 5 * h / 6, w / 8, 2 * h / 3);
          } else if (r.status >= 0) {
            g.fillRect(r.values[2] - w, r.values[3] - 2 * h / 3, w, h / 3);
            g.fillRect(r.values[2] - w + 2 * w / 8, r.values[3] - h, w / 8, h);
            g.fillRect(r.values[2] - w + w / 8, r.values[3] - 5 * h / 6, w / 8 + 1, 2 * h / 3);
          }
          break;
        }

      } else if (r.mode != -1) {
        switch (r.mode) {
        case -5:
        case -4:
        case -2:
          int index = 5;

          int w = GameScreen.objectWidths[index];
          int hgt = GameScreen.objectHeights[index];
          // Missing sprite data ends the strip loop, so no later strip in this frame is drawn.
          if (r.entries == null || r.values == null || GameScreen.objectImages[index] == null) {
            break segmentLoop;
          }
          // The sprite is centred on the projected x and rests its bottom row on the projected y.
          projectPoints(position, r.entries, r.values, 1, 0);
          GameScreen.drawFrames(GameScreen.objectImages[index], r.values[0] - w / 2, r.values[1] - hgt + 1, depthTable[p / 4],
              GameScreen.resourceTable[index], 1);
          break;
        }
      }

      // Riders are placed only in strips from p=8 upward.
      if (p >= 8 && p < 63) {
        for (int k = 1; k < 8; k++) {
          // A segment covers 250 distance units ending at r.slotCount. lean works as a one-strip
          // delay: the matching strip sets it to 1, and the next strip visited draws the rider and
          // clears it. If no later strip follows, the flag carries into the next frame.
          if ((GameScreen.riders[k].positions[0].distance > r.slotCount - 250
              && GameScreen.riders[k].positions[0].distance <= r.slotCount) || GameScreen.riders[k].lean == 1) {
            if (GameScreen.riders[k].lean == 1) {
              GameScreen.riders[k].lean = 0;
              // The distance is shifted only for projection and restored after it.
              int i = GameScreen.riders[k].positions[0].distance;
              GameScreen.riders[k].positions[0].distance -= GameScreen.race.segmentOffset;
              // If rider 0 is past half a lap (segmentCount*125) and this rider is not, the rider
              // is projected one lap (segmentCount*250) further on.
              if (GameScreen.riders[k].positions[0].distance < GameScreen.race.segmentCount * 125
                  && GameScreen.riders[0].positions[0].distance > GameScreen.race.segmentCount * 125) {
                GameScreen.riders[k].positions[0].distance += GameScreen.race.segmentCount * 250;
              }

              // Lane x comes from the segment's level; y=55 is the fixed projection height.
              GameScreen.riders[k].positions[0].x = r.level * 2 / 3;
              GameScreen.riders[k].positions[0].y = 55;
              projectPoints(position, GameScreen.riders[k].positions, GameScreen.riders[k].laneTarget, 1, 0);
              GameScreen.riders[k].positions[0].distance = i;
              GameScreen.riders[k].setPosition(GameScreen.riders[k].laneTarget[0], GameScreen.riders[k].laneTarget[1]
                  - GameScreen.riders[k].period);
              // With depth 0 the tick is 5*period; with depth 5 it is 0.
              GameScreen.riders[k].tick = (5 - depthTable[(p + 1) / 4]) * GameScreen.riders[k].period;
              GameScreen.riders[k].stepAndDraw(g);
              GameScreen.drawImageCheck(0, 0, 13, 9, GameScreen.riders[k].laneTarget[0] - 15, GameScreen.riders[k].screenY + 15,
                  GameScreen.hudImages[29]);
              GameScreen.drawAlignedText(String.valueOf(GameScreen.riders[k].place), GameScreen.riders[k].laneTarget[0] - 15 + 2,
                  GameScreen.riders[k].screenY - 11 + 15, 1);
            } else {
              GameScreen.riders[k].lean = 1;
            }
          }
        }

        // Unlike opponents, the upper bound here is exclusive.
        if (GameScreen.riders[0].positions[0].distance > r.slotCount - 250
            && GameScreen.riders[0].positions[0].distance < r.slotCount) {
          GameScreen.riders[0].positions[0].y = 55;
          GameScreen.riders[0].tick = (5 - depthTable[(p) / 4]) * GameScreen.riders[0].period;
          GameScreen.riders[0].setPosition(GameScreen.riders[0].laneTarget[0], GameScreen.riders[0].laneTarget[1]
              - GameScreen.riders[0].period);
        }
      }
    }

    // Same temporary shift-and-restore as for opponents, adding a lap when finishedCount is 1.
    int j = GameScreen.riders[0].positions[0].distance;
    if (GameScreen.finishedCount == 1) {
      GameScreen.riders[0].positions[0].distance += GameScreen.race.segmentCount * 250;
    }
    GameScreen.riders[0].positions[0].distance -= GameScreen.race.segmentOffset;
    projectPoints(position, GameScreen.riders[0].positions, GameScreen.riders[0].laneTarget, 1, 0);
    GameScreen.riders[0].positions[0].distance = j;
    // While finishedCount is below 4, this pins rider 0 to y height-43 and overrides the
    // strip-loop position.
    if (GameScreen.finishedCount < 4) {
      GameScreen.riders[0].setPosition(GameScreen.riders[0].laneTarget[0], height - 45 + 2);
      GameScreen.riders[0].tick = 0;
    }

    switch (scene.weather) {
    case 4: // rain
    // Cases 4 and 1 both draw 10 pale blue streaks, each 5 px down-left.
    case 1:
      g.setColor(Graphics.getColorOfRGB(150, 150, 0xff));
      for (int i = 0; i < 10; i++) {

        resetSpark();

        g.drawLine(sparkX, sparkY, sparkX - 5, sparkY + 5);
      }

      break;
    case 2: // leaves fall
      // Leaves only fall while segmentIndex is between 150 and 300.
      if (scene.segmentIndex > 150 && scene.segmentIndex < 300) {
        for (int i = 0; i < 20; i++) {

          resetSpark();
          // The green channel varies from 80 to 149 with position, so neighbouring leaves differ
          // in shade.
          g.setColor(Graphics.getColorOfRGB(150, 80 + (sparkX + sparkY) % 70, 55));
          g.drawLine(sparkX, sparkY, sparkX - 2 - sparkY % 2, sparkY + sparkX % 2 - sparkY % 2);
        }
        break;
      }
      break;

    case 3:
      g.setColor(0xf0f0ff);
      // Each of the 12 marks is, with about half odds (remainder 0 out of -1, 0, 1), a 3x3 outline
      // cross, or else a filled 4x4 cross.
      for (int i = 0; i < 12; i++) {
        int x = Math.abs(GameScreen.random.nextInt() % width);
        int y = Math.abs(GameScreen.random.nextInt() % height) + 16;
        if (GameScreen.random.nextInt() % 2 == 0) {
          g.drawLine(x + 1, y, x + 1, y + 2);
          g.drawLine(x, y + 1, x + 2, y + 1);
        } else {
          g.fillRect(x, y + 1, 4, 2);
          g.fillRect(x + 1, y, 2, 4);
        }
      }
      break;
    }
  }

  /**
   * Clips a 352-px-wide strip to screen x 0..175 and draws it at y+23. For x=-40: source x 40,
   * width 176, drawn at 0. For x=88: source x 0, width 88.
   */
  public void drawClipped(int x, int y, Image a, int h) {
    int x0 = x;
    int x1 = x0 + 352;

    int x_c0 = Math.max(0, x0);
    GameScreen.drawImageCheck(-x + x_c0, 0, Math.min(176, x1) - x_c0, h, x_c0, y + 23, a);
  }

  /**
   * x falls in 0..width-1 and y in 16..height+15; abs is taken after %, so the value stays below
   * width or height.
   */
  public void resetSpark() {
    sparkX = Math.abs(GameScreen.random.nextInt() % width);
    sparkY = 16 + Math.abs(GameScreen.random.nextInt() % height);
  }

  // perspective projection of the points, written back to front
  public void projectPoints(Position position, Position[] out, int[] size, int count, int startSegment) {
    // Only count-startSegment points are processed. Each is translated by the camera position, and
    // bend always comes from this renderer's own points[i], even when out is another array.
    for (int i = 0; i < count - startSegment; i++) {
      int j = out[i].x - position.x;
      int k = out[i].y - position.y;
      int l = out[i].distance - position.distance;
      int bend = points[i].x * points[i].y;
      int x = (k - 1023) * j - bend;
      int y = k * (j + 1023) - bend + -25 * l;
      // Shift binds looser than addition, so the whole sum is shifted by 9 before 1000 is added.
      // For example, a point at the camera with bend 0 gets z=1000 and x=0, mapping to originX +
      // width/2 + 28.
      int z = k * (j + 24) - bend + 1022 * l >> 9;
      z += 1000;
      // Prevents division by zero below.
      if (z == 0) {
        z = 1;
      }
      x = originX + x / z + width / 2 + offsetX;
      y = originY + y / z + height / 2 + offsetY;

      // Results are scaled from a 176x162 reference to the actual size and written in reverse slot
      // order.
      size[(count - i - 1) * 2 + 0] = x * width / 176;
      size[(count - i - 1) * 2 + 1] = y * (height) / 162;
    }
  }

  /**
   * Reads four points from index: (x00,y00) and (x01,y01) are the strip's first edge pair, and
   * (x11,y11) and (x10,y10) the second. It fills the trapezoid between them row by row.
   */
  public void drawSegment(Graphics g, int index, SlotTable slot) {

    int x00 = screenCoords[index + 0];
    int y00 = screenCoords[index + 1];
    int x01 = screenCoords[index + 2];
    int y01 = screenCoords[index + 3];
    int x11 = screenCoords[index + 4];
    int y11 = screenCoords[index + 5];
    int x10 = screenCoords[index + 6];
    int y10 = screenCoords[index + 7];

    // Skips strips with zero or inverted height.
    if (y11 - y00 <= 0) {
      return;
    }

    int f = 0;

    boolean evenRow = (GameScreen.race.segmentIndex + index / 4) % 2 == 0;
    if (evenRow) {
      f = 1; // lighting
    } else {
      f = 0;
    }

    int leftStep = 0;
    if (y11 - y00 != 0) {
      // Edge slopes are in 10-bit fixed point. For x00=40, x11=30, y00=100, y11=110: (-10<<10)/10
      // = -1024, so x moves one pixel left per row.
      leftStep = (x11 - x00 << 10) / (y11 - y00);
    }
    int rightStep = 0;
    if (y10 - y01 != 0) {
      rightStep = (x10 - x01 << 10) / (y10 - y01);
    }

    int leftX = x00 << 10;
    int rightX = x01 << 10;
    int row = 0;

    for (int y_cur = y00; y_cur < y11; y_cur++) {
      // Every 6th row sets the road colour and fills a 6-row block, so the last block can overrun
      // y11 by up to 5 rows. Mode -1 halves the colour and mode -3 turns it white. It then selects
      // the line or side colour for the edge marks.
      if (row % 6 == 0) {
        if (f == 1) {
          g.setColor(Graphics.getColorOfRGB(scene.roadColor[0] - index, scene.roadColor[1] - index,
              scene.roadColor[2] - index));
        } else {
          g.setColor(Graphics.getColorOfRGB((GameScreen.race.roadColor[0] * 90 - index) / 100, (GameScreen.race.roadColor[1]
              * 90 - index) / 100, (GameScreen.race.roadColor[2] * 90 - index) / 100));
        }

        if (slot.mode == -1) {
          g.setColor(Graphics.getColorOfRGB(GameScreen.race.roadColor[0] / 2, GameScreen.race.roadColor[1] / 2,
              GameScreen.race.roadColor[2] / 2));
        }

        if (slot.mode == -3) {
          g.setColor(0xffffff);
        }

        g.fillRect(leftX >> 10, y_cur, (rightX >> 10) + 1 - (leftX >> 10), 6);

        if (f == 1) {
          if (slot.mode == -1) {
            g.setColor(Graphics.getColorOfRGB(scene.lineColors[0] / 2, scene.lineColors[1] / 2,
                scene.lineColors[2] / 2));
          } else {
            g.setColor(Graphics.getColorOfRGB(scene.lineColors[0], scene.lineColors[1],
                scene.lineColors[2]));
          }

        } else {
          if (slot.mode == -1) {
            g.setColor(Graphics.getColorOfRGB(scene.sideColors[0] / 2, scene.sideColors[1] / 2,
                scene.sideColors[2] / 2));
          } else {
            g.setColor(Graphics.getColorOfRGB(scene.sideColors[0], scene.sideColors[1],
                scene.sideColors[2]));
          }
        }
      }

      if (row++ % 2 == 0) {
        // On every other row, 2-px edge marks are drawn at both sides. Their width is the
        // fixed-point road width /15000; a 300-px road gives (300<<10)/15000 = 20.
        g.fillRect(leftX >> 10, y_cur, (rightX - leftX) / 15000, 2);
        g.fillRect((rightX >> 10) - (rightX - leftX) / 15000, y_cur, (rightX - leftX) / 15000, 2);
      }
      leftX += leftStep;
      rightX += rightStep;
    }
  }
}
