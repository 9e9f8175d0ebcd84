/*
 * Models one rider: handling stats, lap timing, a track position in positions[0] (distance along
 * the lap and lateral x), and sprite animation state. updateRace moves the player each tick by
 * advancing distance and lap time, applying hazards seen in camera segment 14, then curve pull,
 * steering, drift, weather lean and crosswind, and finally slowing and clamping at the camera edge
 * points. updateOpponent moves an AI rider, steering toward the curve four segments ahead and
 * slowing the player on contact. Both read shared state from GameScreen: race, camera, riders and
 * crashTimer. Drawing uses screenX and screenY, which setPosition sets before stepAndDraw offsets
 * them.
 */
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;

public class Racer {
	public String name;
	public int maxSpeed;
	public int accel;
	public int decel;
	public int steer;
	public int steerRate;
	public int drift;
	/**
	 * Starts at 1 and indexes lapTimes[lap-1], so with 7 lapTimes entries lap must stay at or
	 * below 7 when a lap completes.
	 */
	public short lap;
	public int place;
	public boolean collided;
	public int points;
	public int distanceTravelled;
	public long sectionTime;
	public long lapElapsed;
	public long[] lapTimes;
	public byte[] spriteData;
	public int frame;
	public int frameStep;
	public Position[] positions;
	public int speed;
	public int lapCount;
	public long totalTime;
	
	/**
	 * Only laneTarget[0] is read: it is compared with hazard segment values and with the player's
	 * value to detect contact.
	 */
	public int[] laneTarget;

	public int boundsX;
	public int screenX;
	public int screenY;
	public int cellSize;
	public int spinTimer;
	public int lean;
	public int tick;
	public int period;

	public Image[] frames;
	
	public int setup;
	
	/**
	 * Sets the same handling values as reset; speed, spinTimer, collided and lean start at their
	 * zero defaults.
	 */
	public Racer(Image[] frames, int boundsX, int period, int frameStep, int cellSize, int tick, String name, byte[] sprites) {
		lapCount = 0;
		totalTime = 0;
		this.spriteData = sprites;
		laneTarget = new int[2];
		lapTimes = new long[7];
		positions = new Position[1];
		
		this.frame = 0;
		this.frames = frames;
		this.frameStep = frameStep;
		this.boundsX = boundsX;
		this.period = period;
		this.cellSize = cellSize;
		this.tick = tick;

		
		maxSpeed = 250;
		accel = 4;
		decel = 10;
		steer = 0;
		steerRate = 12;
		
		drift = 0;
		
		lap = 1;
		
		distanceTravelled = 0;
		sectionTime = 0;
		lapElapsed = 0;
		
		Position pos = new Position();
		pos.x = 0;
		pos.y = 55;
		pos.distance = 50;
		positions[0] = pos;
		
		this.name = name;
	}
	

	/**
	 * Maps steer from -70 to 70 onto seven frames: 0 to 2 to the right, 3 centred, 4 to 6 to the
	 * left; for example steer -40 gives frame 5, 25 gives 2 and both -10 and 10 give 3.
	 */
	public void stepAndDraw(Graphics g) {
		if (steer < 0) {
			if (steer < -50) {
				frame = 6;
			} else if (steer < -30) {
				frame = 5;
			} else if (steer < -10) {
				frame = 4;
			} else {
				frame = 3;
			}
		} else {
			if (steer > 50) {
				frame = 0;
			} else if (steer > 30) {
				frame = 1;
			} else if (steer > 10) {
				frame = 2;
			} else {
				frame = 3;
			}
		}
		

		// screenX is changed in place, so setPosition must run before each call or the offset
		// accumulates.
		if (frame >= 3)
			screenX -= 15;
		else
			screenX -= 40;

		draw(g);
		
		
	}
	
	/**
	 * Leaves lapTimes, lapCount, totalTime, points and place unchanged.
	 */
	public void reset() {
		maxSpeed = 250;
		accel = 4;
		decel = 10;
		steer = 0;
		steerRate = 12;
		speed = 0;
		drift = 0;
		lap = 1;
		
		Position pos = new Position();
		pos.x = 0;
		pos.y = 55;
		pos.distance = 50;
		positions[0] = pos;
		
		distanceTravelled = 0;
		sectionTime = 0;
		lapElapsed = 0;

		
		spinTimer = 0;
		collided = false;	
		lean = 0;
	}
	
	public void updateRace(Race race, long sleepTime) {

		// Cleared each tick and set again only while the rider is past an edge point.
		collided = false;

		positions[0].distance += speed;
		distanceTravelled+= speed;

		lapElapsed += sleepTime;
		sectionTime += sleepTime;

		// Lap length is segmentCount*250. With 100 segments, a distance of 25010 wraps to 10 and
		// the lap time is stored.
		if (positions[0].distance >= GameScreen.race.segmentCount*250) {
			positions[0].distance -= GameScreen.race.segmentCount*250;
			lapTimes[lap-1] = lapElapsed;
			lapElapsed = 0;
			lap++;
		}

		// Counts down even during a crash; while it is above zero, steer() ignores input.
		if (spinTimer > 0)
			spinTimer--;
		
		// During a crash, distance and timers still advance but hazards, steering and edge checks
		// are skipped.
		if (GameScreen.crashTimer > 0) {
			return;
		}

		SlotTable segment = GameScreen.camera.segments[14];
		// A hazard counts only within 30 of laneTarget[0]; mode -5 pushes drift away from it, e.g.
		// speed 160 gives drift -20 when the value is greater, while -4 and -2 start spins of 14
		// and 7 ticks.
		if (segment.mode == -2 || segment.mode == -4 || segment.mode == -5) {
			if (Math.abs(segment.values[0] - laneTarget[0]) < 30) {
				if (segment.mode == -5) {
					if (segment.values[0] > laneTarget[0])
						drift = (-speed / 8);
					else
						drift = (speed / 8);
				}
				if (segment.mode == -4)
					spinTimer = 14;
				if (segment.mode == -2)
					spinTimer = 7;
			}
		}
		
		int p = race.segmentIndex;
		
		int lift = 2500;
		if (GameScreen.race.weather == 1) {
			lift = 2400;
		}
		
		// Curve pull uses integer division: level 120 at speed 250 moves x by 12, and with weather
		// 1 (lift 2400) also by 12, since 12.5 truncates.
		positions[0].x -= race.segments[p].level * speed / lift;

		// Full steer of 70 shifts x by 10 per tick.
		positions[0].x += steer / 7;
		positions[0].x += drift;
		if (GameScreen.race.weather == 3) {
			positions[0].x += lean / 2;
		}
		if (GameScreen.race.weather == 4) {
			positions[0].x += lean / 3;
		}
		if (GameScreen.race.weather == 1) {
			positions[0].x += lean / 4;
		}
		
		// Lean follows steer by 2 per tick, so going from 0 to full steer of 70 takes 35 ticks.
		if (steer < lean)
			lean-=2;
		
		if (steer > lean)
			lean+=2;
		
		// Crosswind acts only strictly between distances 37500 and 75000.
		if (positions[0].distance > 37500 &&
			positions[0].distance < 75000) {
			positions[0].x += GameScreen.race.crosswind;
		}
		
		// Drift decays by one toward zero each tick.
		if (drift > 0) {
			drift--;
		}
		
		if (drift < 0)  {
			drift++;
		}

		// Past the left edge, speed drops by 1 per tick only while above half maxSpeed (125 with
		// the default 250).
		if (positions[0].x <  GameScreen.camera.points[0].x) {
			collided = true;
			if (speed > maxSpeed/2)
				speed--;
		}
		// More than 30 past with a nonzero next segment, drift rebounds to 20*speed/150, at least
		// 10: speed 225 gives drift 30, starts a crash since it exceeds 180, and becomes 180.
		if (positions[0].x <  GameScreen.camera.points[0].x-30 && race.segmentAt(p+1).mode != 0) {
			drift = (20*speed/150);
			if (drift < 10)drift = 10;
			
			if (speed > 180)
				GameScreen.crashTimer = 1;
			
			if (speed > 20)
				speed = speed*80/100;
		}
		
		// The clamp holds whatever the next segment's mode is.
		if (positions[0].x <  GameScreen.camera.points[0].x-30) {
			positions[0].x = GameScreen.camera.points[0].x-30;
		}
		
		// Mirrors the left-edge handling, with drift pushed negative.
		if (positions[0].x > GameScreen.camera.points[1].x) {
			collided = true;
			if (speed > maxSpeed/2)
				speed--;
		}
		if (positions[0].x > GameScreen.camera.points[1].x+30 && race.segmentAt(p+1).mode != 0) {
			drift = -(20*speed/150);
			if (drift > -10)drift = -10;
			
			if (speed > 180)
				GameScreen.crashTimer = 1;
			
			if (speed > 20)
				speed = speed*80/100;
		}
		
		if (positions[0].x > GameScreen.camera.points[1].x+30) {
			positions[0].x = GameScreen.camera.points[1].x+30;
		}
	}
	
	/**
	 * Timing stops once lap exceeds race.laps, and laps wrap only while lap is below 6, so
	 * lapTimes is indexed at most at 4.
	 */
	public void updateOpponent(Race race, long sleepTime) {
		positions[0].distance += speed;
		distanceTravelled+= speed;
		if (lap <= GameScreen.race.laps) {
			lapElapsed += sleepTime;
			sectionTime += sleepTime;
		}

		SlotTable r=null;
		if (positions[0].distance >= GameScreen.race.segmentCount*250 && lap < 6) {
			positions[0].distance -= GameScreen.race.segmentCount*250;
			lapTimes[lap-1] = lapElapsed;
			lapElapsed = 0;
			lap++;
		}
		
		// Steer along the curve four segments ahead
		r = race.segmentAt(positions[0].distance / 250 + 4);
		
		// Curves sharper than 10 either way steer toward them; otherwise steer eases back until
		// within 5 of centre, though steer() does nothing at speed 0.
		if (r.level < -10)
			steer(-1);
		else
		if (r.level > 10)
			steer(1);
		else
		{
			if (steer > 5)
				steer(-1);
			if (steer < -5)
				steer(1);
		}

		
		// Contact within 200 distance and 10 lane units costs the player 15 speed, floored at 0,
		// on every tick the overlap lasts.
		if (Math.abs(positions[0].distance - GameScreen.riders[0].positions[0].distance)<200) {
			if (Math.abs(GameScreen.riders[0].laneTarget[0] - laneTarget[0])<10)  {
				GameScreen.vibrateBriefly();
				GameScreen.riders[0].speed -= 15;
				if (GameScreen.riders[0].speed < 0) GameScreen.riders[0].speed = 0;
			}
		}

	}
	
	public void accelerate() {
		speed += accel;
		if (speed > maxSpeed)
			speed = maxSpeed;
	}

	/**
	 * tick/period selects the animation row: with period 4 and tick 20 the row is 5, f is
	 * frame+5*frameStep and the sprite drops by 2 pixels; it is drawn only inside the 128-pixel
	 * area, allowing boundsX to the left and period above.
	 */
	public void draw(Graphics g) {
		int y = 0;
		if (tick/period > 3)
			y = tick/period-3;
		int f = frame + (tick/period)*frameStep;
		if (screenX >= -boundsX && screenY >= -period && screenX < 128 && screenY < 128) {
			GameScreen.drawFrames(frames, screenX, screenY + y, f, spriteData, 1);
		}
	}
	
	/**
	 * Speed never goes below zero.
	 */
	public void brake() {
		speed -= decel;
		if (speed < 0)
			speed = 0;
	}
	
	/**
	 * Ignored while spinning or stopped; with steerRate 12, six presses from 0 reach the limit of
	 * 70.
	 */
	public void steer(int direction) {
		if (spinTimer > 0 || speed == 0) 
			return;
		steer += direction * steerRate;
		if (steer > 70)
			steer = 70;
		if (steer < -70)
			steer = -70;
	}

	public void setPosition(int x, int y) {
		this.screenX = x;
		this.screenY = y;
	}
}
