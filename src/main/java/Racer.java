/**
 * Moves one object along the road ahead of the player, using a state machine that update steps
 * once per frame. State 0 sizes the object from mode, resets distance and lane, and moves to state
 * 1. State 1 shrinks distance by the runner's speed, maps distance and lane to screen position,
 * and in mode 5 steers, collides and plays a crash. State 2 is idle, and state 3 is a short exit.
 * All instances share one GameCanvas, the one passed to the most recent constructor.
 */
public final class Racer {
    
    private static GameCanvas game;
    public boolean active = false;
    public boolean done;

	public short state;
	public short mode;

	public int offset;
	public int screenY;
	public int cell;
	public int startLane;
	
	public int distance;
	public int maxDistance;
	private int closingSpeed;
	
	

	private short tick;
	private short finished;
	/**
	 * Distance thresholds for tier, which counts how many of these the adjusted distance reaches
	 * (0 to 4). For example, an adjusted distance of 200 passes 105 and 150 but not 260, so tier
	 * is 2.
	 */
	private static int [] distanceSteps = {
		105,     
		150,     
		260,     
		400		
	};
	public int phase;
	public int steer;
	public int lane;
	public int width;
	public int height;
	public int penalty;
	public int crashFrame;
	public int tier;
	public short turn;

	public boolean crashed;


	/**
	 * A new racer starts idle in state 2; it does nothing until state is set to 0.
	 */
	public Racer(GameCanvas hostCanvas) {
		game = hostCanvas;
		this.state = 2;
		this.maxDistance = 500; 
	}

	public final void update() {
		switch(this.state) {
			case 0:
			switch(this.mode) {
				case 0:
					this.tier = 4;
					this.width = 120;
					this.height = 10;
					break;
				case 1:
					this.tier = 4;
					this.width = 14;
					this.height = 6;
					break;
				case 2:
				// Mode 2 and unknown modes keep the previous tier and size.
				default:
					break;
				case 3:
					this.tier = 4;
					this.width = 14;
					this.height = 6;
					break;
				case 4:
					this.tier = 4;
					this.width = 14;
					this.height = 6;
					break;
				case 5:
					System.gc();
					this.tier = 4;
					this.cell = 0;
					this.crashFrame = 0;
					this.steer = 0;
					this.width = 17;
					this.height = 7;
					this.turn = 0;
					this.phase = 0;
					this.closingSpeed = 25;
					this.penalty = 0;
					this.active = true;
					this.done = false;
					break;
				case 6:
					this.width = 22;
					this.height = 1;
					this.penalty = 0;
			}

				this.penalty = 0;
				this.distance = this.maxDistance;
				this.lane = this.startLane;
				// Mode 3 remaps the start lane: -10 becomes 10, 0 becomes 60, 10 becomes 100, and
				// any other value is used as it is.
				if(this.mode == 3) {
					switch(this.startLane) {
						case -10:
							this.lane += 20;
							break;
						case 0:
							this.lane = 60;
							break;
						case 10:
							this.lane = 10 * this.startLane;
					}
				}

				this.tick = 1;
				this.crashed = false;
				this.finished = 0;
				this.state = 1;
				return;
			case 1:
				this.cell = GameCanvas.computeRow(this.screenY);
				// Modes 1 to 4 close in at half the runner's power and go idle once they reach the
				// runner.
				if(this.mode > 0 && this.mode < 5) {
					this.distance -= game.runner.power / 2;
					if(this.distance <= 0) {
						this.state = 2;
						this.active = false;
						return;
					}
				} else if(this.mode == 5) {
					this.tick++;
					// closingSpeed is negative when the runner's power is under 30, so subtracting
					// it makes the distance grow.
					this.closingSpeed = game.runner.power - 30;
					if(this.distance <= game.finishLine && this.distance > game.finishLine - 30) {
						// The object can only steer or crash while it is inside the 30-unit window
						// just before finishLine; a lane outside -4..110 there counts as a crash.
						if(this.lane >= -4 && this.lane <= 110) {
							if((game.surface == 5 || game.surface == 6) && game.runner.bounce >= 0 && !GameCanvas.boostActive) {
								this.phase = 1;
								game.runner.impulse = (short)(this.steer / 2);
								this.steer = game.runner.velocity;
							}

							if(this.closingSpeed >= 0 && !GameCanvas.boostActive) {
								// In phase 0 the object steers one step at a time toward the
								// screen centre, where the runner is.
								if(this.phase == 0 && !game.runner.offRoad) {
									if(GameCanvas.screenWidth / 2 < this.offset) {
										--this.steer;
									} else if(GameCanvas.screenWidth / 2 > this.offset) {
										++this.steer;
									}
								}
							} else {
								this.distance -= this.closingSpeed;
							}

							if(this.phase > 0) {
								// Phase 1 moves steer toward zero by 2 per frame. Phases 2 to 6
								// then swerve away from the centre at speed 4 for five frames,
								// with no swerve near the road edges, before returning to phase 0.
								if(this.phase == 1) {
									if(this.steer > 0) {
										this.steer -= 2;
										if(this.steer < 0) {
											this.steer = 0;
										}
									} else if(this.steer < 0) {
										this.steer += 2;
										if(this.steer > 0) {
											this.steer = 0;
										}
									} else {
										this.phase = 2;
									}
								} else {
									if(GameCanvas.screenWidth / 2 < this.offset) {
										this.steer = 4;
									} else if(GameCanvas.screenWidth / 2 > this.offset) {
										this.steer = -4;
									}

									if(this.lane < 15 || this.lane > 85) {
										this.steer = 0;
									}

									++this.phase;
									if(this.phase == 7) {
										this.phase = 0;
									}
								}
							}

							if(this.steer < -10) {
								this.steer = -10;
							}

							if(this.steer > 10) {
								this.steer = 10;
							}

							if(!game.frozen && !game.ended) {
								this.lane += this.steer;
							}
						} else if(!this.crashed && !game.frozen) {
							// On a crash the object is nudged 10 pixels sideways, and the early
							// return skips the position update for this frame.
							if(this.offset > 80) {
								this.offset -= 10;
							} else {
								this.offset += 10;
							}

							this.crashed = true;
							this.crashFrame = 0;
							GameCanvas.crashCount++;
							if(GameCanvas.stage == 2) {
								GameCanvas.onCrash();
							}

							return;
						}
					} else {
						this.distance -= this.closingSpeed;
					}
				} else if(this.mode == 0 || this.mode == 6) {
					this.distance -= game.runner.power / 2;
					// Modes 0 and 6 stay active past zero distance until the countdown has ended.
					if(this.distance <= 0 && game.countdown == 0) {
						this.state = 2;
						this.active = false;
						return;
					}
				}

				if(this.distance > this.maxDistance) {
					this.distance = this.maxDistance;
				}

				if(this.distance < 0) {
					this.distance = 0;
				}

				// During a boost in mode 5, a close object costs the runner 30 power and takes its
				// lane from its current x position; otherwise penalty grows by 5 on every such
				// frame.
				if(this.distance <= game.finishLine + 10 && GameCanvas.boostActive && this.mode == 5 && game.countdown <= 0 && !this.crashed) {
					int dy = this.screenY - game.runner.posX;
					int dx = Math.abs(this.offset - game.runner.posY);
					if(dy >= -7 && dx < 25) {
						game.runner.power -= 30;
						this.penalty -= 3;
						this.computeLane(this.offset);
					} else {
						this.penalty += 5;
					}
				}

				if(this.distance <= 20 && this.mode == 5 && game.runner.bounce < 0 && !this.crashed) {
					this.penalty += 7;
				}

				int trackTop = game.trackY[0];
				int span = GameCanvas.rightEdge - (trackTop + 10 - game.runnerSize);
				// Perspective mapping: the last term falls from span at distance 0 toward zero far
				// away. With span 120 it adds 120 at distance 0, 60 at 100 and 20 at 500.
				this.screenY = GameCanvas.rightEdge - span - (19 - game.runnerSize) / 2 + 100 * span / (100 + this.distance);
				if(this.screenY >= GameCanvas.rightEdge || this.offset <= 0 || this.offset >= GameCanvas.screenWidth) {
					this.done = true;
				}

				if(this.screenY > GameCanvas.rightEdge) {
					this.screenY = GameCanvas.rightEdge;
				}

				int row;
				if((row = this.screenY - game.trackY[0] - (19 - game.runnerSize)) < 0) {
					row = 0;
				}

				if(row >= game.trackY.length) {
					row = game.trackY.length - 1;
				}

				// Row 0 is replaced by row 2 while raceTime is at most 600.
				if(row == 0 && game.raceTime <= 600) {
					row = 2;
				}

				// lane is a percentage across the road row, and the last term shifts by the
				// runner's sideways position. For example, laneStart 40, laneWidth 80 and lane 50
				// give 80 plus that shift.
				this.offset = game.laneStart[row] + game.laneWidth[row] * this.lane / 100 + (GameCanvas.screenWidth / 2 - game.runner.posY);

				if(this.crashed) {
					// The crashed object slides down by an amount that grows with each frame and
					// with the runner's power. Frames advance on even ticks, and the finished flag
					// makes the switch to idle happen only once.
					this.screenY += this.crashFrame * (game.runner.power / 5);
					if(this.crashFrame < game.frames.length - 1 && this.tick % 2 == 0) {
						++this.crashFrame;
					} else if(this.crashFrame >= game.frames.length - 1) {
						if(this.finished == 0) {
							this.finished = 1;
							this.active = false;
							this.crashed = false;
							this.state  = 2; 
						}
						this.done = true;
					}
				}

				int effective = this.distance;
				// Weather 0 after 1200 elapsed cuts the distance used for tier by 30%, so 300
				// becomes 210 and tier drops from 3 to 2; weather 2 raises it by 20%.
				if(game.weather == 0 && game.elapsed > 1200) {
					effective -= this.distance * 30 / 100;
				} else if(game.weather == 2 && game.elapsed > 1200) {
					effective += this.distance * 20 / 100;
				}

				// pick the first step the adjusted distance does not reach
				for(this.tier = 0; this.tier < distanceSteps.length && effective >= distanceSteps[this.tier]; ++this.tier);
				

				if(this.distance < this.maxDistance) {
					this.active = true;
					return;
				}

				this.active = false;
				return;
			case 2:

				this.active = false;
				break;
			case 3:

				// State 3 sends mode 1 straight to idle. Mode 4 moves up and left each frame until
				// offset passes 90 or screenY drops below 5. Other modes stay in state 3.
				if(this.mode == 1) {
					this.state = 2;
					return;
				}

				if(this.mode != 4) {
					return;
				}

				this.offset -= 6;
				this.screenY -= 8;
				if(this.offset <= 90 && this.screenY >= 5) {
					return;
				}

				this.state = 2;
		}

	}

	/**
	 * Turns a screen x back into a lane percentage, the reverse of the offset formula in update,
	 * using the row found from screenY shifted by rightEdge minus edgeMargin. For example, x 80
	 * with laneStart 40, laneWidth 80 and no runner shift gives (80 - 40) * 100 / 80 = 50.
	 */
	public final void computeLane(int x) {      
		int row;
		if((row = this.screenY - game.trackY[0] - (19 - game.runnerSize) + GameCanvas.rightEdge - GameCanvas.edgeMargin) < 0) {
			row = 0;
		}

		if(row >= game.trackY.length) {
			row = game.trackY.length - 1;
		}

		this.lane = (x - game.laneStart[row] - (GameCanvas.screenWidth / 2 - game.runner.posY)) * 100 / game.laneWidth[row];
	}
}
