/**
 * Simulates one car per update call as a small state machine, reading inputs, lane bounds, curve
 * and surface from the World it was built with, and writing back its own position, power and
 * sprite frame. A driving tick runs in a fixed order: throttle and steering, then the lane and
 * off-road rules that set maxPower, the power clamp, and the surface bounce that moves the
 * horizontal offset. After those come road events that swap World.activeSide, rival contact,
 * vertical movement and frame choice. It shares World.shake, World.activeSide and the world's
 * offRoad, score and key flags with other code, and hands control back through world.endRace().
 */
public final class Runner {
  private World world;
  /**
   * 0 resets on the next update, 1 drives, and 2 runs the end sequence. The field is public, so
   * writing 0 forces a full reset.
   */
  public short state;
  /**
   * Ceiling for power, recomputed every driving tick. It is 39 or 47 by car type, has a floor of
   * 49 or 57 under the pull condition, is 69 or 83 under boost, and falls by 2 toward 15 while off
   * road.
   */
  public short maxPower;

  /**
   * Resting horizontal position; posX and anchorX are derived from it each driving tick.
   */
  public short baseX;
  public short posY;
  public short posX;
  /**
   * Steering rate, stepped by 3 per tick while a key is held and halved when neither key is held.
   */
  public short velocity;
  public short tilt;
  public short power;
  public short frame;
  /**
   * Horizontal displacement from the surface bounce; posX is baseX plus this value.
   */
  public short offset;
  /**
   * While non-zero it overrides velocity each tick and decays by 2 toward zero.
   */
  public short impulse;
  public boolean rising;
  public short timer;
  public short anchorX;
  public short wobble;
  /**
   * Counts every update call in every state; state 2 uses its parity to slow the timer.
   */
  private int ticks;
  public short frameDelay;
  public short speedLevel;
  public boolean finished;
  public boolean offRoad;
  /**
   * Ticks spent off road without barriers; reaching exactly 40 puts the car back at posY 48.
   */
  private short offRoadTime;

  public boolean active;
  public boolean returning;
  /**
   * True while on a bump surface, so the initial bounce is applied only once per contact.
   */
  private boolean hitting;
  public short bounce;
  public short bouncePhase;
  /**
   * Drift per tick taken from world.curve / 90, so a curve of 180 gives 2 and a curve of 89 gives
   * 0.
   */
  private short pull;
  /**
   * Local copy of World.activeSide, flipped by road events and written back before movement.
   */
  private short side;

  // Static track data, stored as groups of four values.
  public static final short[] TRACK_DATA = {50, 0, 1, 108, 50, 700, 2, 80, 50, 0, 1, 80, 50, 0, 1, 65, 50, 160, 1, 50, 50, 0,
      0, 80, 1, 40, 20, 1, 50, 0, 1, 80, 50, 0, 1, 50, 100, 0, 2, 0, 50, 0, 1, 30, 50, -1400, 1, 60, 50, -900, 1,
      55, 50, 0, 1, 0, 0, 17, 25, 0, 50, 1400, 1, 50, 10, 80, 0, 0, 50, 90, 1, 40, 100, 0, 0, 0, 50, -90, 1, 40,
      50, 0, 1, 30, 50, 14, 1, 50, 50, 0, 1, 20, 4, 40, 20, 0, 50, 180, 1, 50, 50, -180, 1, 50, 50, 0, 1, 60, 0,
      15, 25, 35, -1, 0, 0, 0, 50, 0, 1, 60, 10, 30, 0, 0, 50, 0, 1, 30, 50, 0, 2, 60, 50, -1000, 2, 60, 50, 500,
      1, 50, 1, 70, 20, 20, 50, 0, 2, 65, 50, 500, 1, 60, 100, 0, 0, 0, 50, 0, 1, 70, 50, -300, 1, 70, 50, 50, 2,
      65, 50, 500, 2, 70, 50, 200, 1, 65, 50, -20, 0, 65, 50, 160, 1, 60, 4, 50, 20, 10, 50, 20, 1, 60, 0, 10, 25,
      20, 1, 20, 20, 20, 50, -400, 1, 30, 50, 0, 1, 30, 3, 70, 20, 70, 50, 800, 1, 30, 50, 0, 1, 20, 50, 0, 2, 65,
      50, 0, 1, 20, 0, 19, 25, 40, -1, 0, 0, 0, 50, 0, 1, 80, 1, 45, 20, 40, 50, 500, 1, 50, 50, 0, 1, 40, 100, 0,
      0, 0, 50, 0, 1, 70, 50, -800, 1, 70, 50, 0, 1, 50, 50, 700, 2, 60, 50, 0, 1, 60, 100, 0, 0, 0, 50, 0, 1, 60,
      50, 0, 0, 60, 100, 0, 0, 10, 50, 1000, 1, 70, 0, 9, 25, 30, 50, 0, 1, 40, 10, 20, 0, 20, 50, 0, 1, 30, 50,
      -1000, 1, 40, 50, 0, 1, 50, 100, 0, 0, 0, 50, 100, 1, 50, 1, 25, 20, 20, 50, 800, 2, 75, 0, 11, 25, 25, 50,
      -50, 1, 65, 3, 20, 20, 10, 50, 0, 1, 20, 10, 20, 0, 0, 50, 0, 1, 50, 50, -400, 1, 60, 4, 50, 20, 20, 50, 0,
      1, 75, 0, 11, 25, 40, -1, 0, 0, 0, 50, 500, 1, 50, 50, 0, 1, 30, 50, -700, 1, 50, 1, 60, 20, 0, 50, 10, 2,
      60, 50, 0, 1, 60, 50, -300, 1, 60, 100, 0, 0, 0, 50, 0, 1, 60, 3, 0, 20, 20, 50, 200, 1, 30, 10, 110, 20,
      20, 0, 8, 25, 100, 50, 300, 2, 70, 50, 0, 1, 80, 50, -200, 1, 70, 50, 0, 1, 70, 100, 0, 0, 20, 50, 100, 0,
      70, 50, 0, 1, 70, 0, 8, 25, 0, 50, 100, 2, 70, 100, 0, 0, 0, 50, -600, 1, 70, 1, 45, 20, 20, 50, 0, 2, 70,
      50, 0, 1, 60, 50, 500, 1, 30, 4, 50, 20, 0, 50, -500, 1, 30, 3, 35, 20, 20, 50, 0, 0, 70, 4, 70, 20, 0, 50,
      0, 1, 30, 0, 8, 25, 40, -1, 0, 0, 0};

  public Runner(World world) {
    this.world = world;
    this.state = 0;
  }

  // State 0 resets, state 1 drives, state 2 plays the end sequence.
  public final void update() {
    this.ticks++;
    switch (this.state) {
      // A reset takes a whole tick: it returns after switching to state 1, so driving starts on
      // the next call.
      case 0:
        this.velocity = 0;
        this.tilt = 0;
        this.power = 0;
        this.impulse = 0;
        this.offset = 0;
        this.timer = 0;
        // The start position is 3 inside the input window checked below, which accepts posX from
        // screenWidth - 15 upward.
        this.posX = (short) (World.screenWidth - 12);
        this.posY = (short) (World.screenHeight / 2);
        this.baseX = (short) (World.screenWidth - 12);
        this.anchorX = (short) (World.screenWidth - 12);
        this.wobble = 0;
        this.maxPower = 39;
        this.finished = false;
        this.offRoad = false;
        this.returning = false;
        this.frame = 2;
        this.offRoadTime = 0;
        this.hitting = false;
        this.bounce = 0;
        this.bouncePhase = 0;
        this.frameDelay = 15;
        this.speedLevel = 3;
        this.impulse = 0;
        this.state = 1;
        this.active = false;
        this.rising = false;
        return;
      case 1:
        // Saved so rising can report, at the end of a normal driving tick, whether power grew.
        short previousPower = this.power;
        this.rising = false;
        this.pull = (short) (this.world.curve / 90);
        this.side = World.activeSide;
        this.returning = false;
        // Boost raises the ceiling here, but the off-road rule below can still lower it in the
        // same tick.
        if (World.boostActive) {
          if (this.world.carType == 0) {
            this.maxPower = 69;
          } else {
            this.maxPower = 83;
          }
        }
        // Input is ignored once the bounce offset pulls posX more than about 3 left of rest; for
        // example, offset -4 with low velocity gives screenWidth - 16.
        if (this.posX >= World.screenWidth - 15 && this.world.controlsEnabled) {
          if (this.world.throttle == 0 && this.power < this.maxPower) {
            this.power += 1;
          } else if (this.world.throttle == 1 && this.power > 0) {
            // A brake step of 4 can push power below zero, as in 2 - 4 = -2; the clamp after this
            // block restores 0.
            int brakeStep;
            if (World.settings.gentleBrake) {
              brakeStep = 1;
            } else {
              brakeStep = 4;
            }
            this.power -= brakeStep;
          }
          // Steering needs power above 10. The limit is checked before the step, so after halving,
          // a value such as -10 can still step to -13.
          if (this.world.leftPressed == 1 && this.velocity > -12 && this.power > 10) {
            this.velocity -= 3;
          } else if (this.world.rightPressed == 1 && this.velocity < 12 && this.power > 10) {
            this.velocity += 3;
          }
        }
        if (this.world.leftPressed == 0 && this.world.rightPressed == 0) {
          // Integer halving truncates toward zero, so 5 becomes 2, -5 becomes -2 and 1 becomes 0,
          // letting the car settle straight.
          this.velocity /= 2;
        }
        if (this.power < 0) {
          this.power = 0;
        }
        // Row 59 of the lane arrays is the one the car is tested against, and both edges of the
        // range count as on the road.
        if (this.posY >= this.world.laneStart[59] && this.posY <= this.world.laneStart[59] + this.world.laneWidth[59]) {
          if (this.offRoad) {
            this.world.offRoadTicks = 0;
            if (this.world.carType == 0) {
              this.maxPower = 39;
            } else {
              this.maxPower = 47;
            }
            this.offRoadTime = 0;
            this.world.offRoad = false;
            this.offRoad = false;
          }
        } else if (this.world.barriers) {
          if (this.posY < this.world.laneStart[59]) {
            this.posY = (short) (this.world.laneStart[59] + 4);
            this.world.leftPressed = 0;
            this.velocity = 4;
          } else {
            this.posY = (short) (this.world.laneStart[59] + this.world.laneWidth[59] - 4);
            this.world.rightPressed = 0;
            this.velocity = -4;
          }
        } else {
          // Leaving the road once the finish is open and half of laneLength[59] is covered ends
          // the race instead of counting off-road time.
          if (this.world.finishOpen && World.distance >= this.world.laneLength[59] / 2) {
            this.state = 2;
            this.finished = true;
            if (this.world.maxScore != 0) {
              // The operands are promoted to int, so 100 * score cannot overflow a short before
              // the division; for example, a score of 30 out of 120 becomes 25.
              this.world.score = (short) (100 * this.world.score / this.world.maxScore);
            } else {
              this.world.score = 0;
            }
            return;
          }
          this.offRoadTime++;
          // Only the value 40 triggers the reset. offRoadTime keeps counting past it, so the reset
          // does not repeat until a return to the road clears the count.
          if (this.offRoadTime == 40) {
            this.posY = 48;
            this.velocity = 0;
            this.power = 0;
            this.frame = 0;
            this.offset = 0;
            this.tilt = 0;
            this.returning = true;
          } else if (!this.offRoad) {
            this.world.offRoad = true;
            this.offRoad = true;
          }
          // Starting from 39, the ceiling goes 37, 35, and so on down to 15, then stays there
          // because 15 is not above 15.
          if (this.maxPower > 15) {
            this.maxPower -= 2;
          }
        }
        this.tilt += this.velocity;
        if (this.power > 10) {
          // The arithmetic shift rounds toward negative infinity, so a pull of -1 still subtracts
          // -1.
          this.tilt -= this.pull >> 1;
        }
        // When this pull-and-position test holds on the road, the ceiling gets a floor of 49 or
        // 57. Otherwise, without boost, it is capped back to 39 or 47.
        if ((this.pull > 0 && this.posY > this.world.laneStart[59] + this.world.laneWidth[59] / 2 || this.pull < 0 && this.posY < this.world.laneStart[59] - this.world.laneWidth[59] / 2) && !this.offRoad) {
          if (this.world.carType == 0) {
            if (this.maxPower < 49) {
              this.maxPower = 49;
            }
          } else if (this.maxPower < 57) {
            this.maxPower = 57;
          }
        } else if (!World.boostActive) {
          if (this.world.carType == 0) {
            if (this.maxPower > 39) {
              this.maxPower = 39;
            }
          } else if (this.maxPower > 47) {
            this.maxPower = 47;
          }
        }
        if (this.power > this.maxPower) {
          this.power = this.maxPower;
        }
        // Surfaces 8 through 12 bounce the car only while it is strictly inside the lane. The
        // first contact sets a negative bounce by car type and boost, which then gains 1 per tick,
        // so from -6 the offset moves by -5, -4, -3, -2, -1 and 0, a total of -15.
        if (this.world.surface >= 8 && this.world.surface <= 12) {
          if (this.posY > this.world.laneStart[59] && this.posY < this.world.laneWidth[59] + this.world.laneStart[59]) {
            if (!this.hitting) {
              if (this.world.carType == 0) {
                this.bounce = -6;
                if (World.boostActive) {
                  this.bounce = -10;
                }
              } else {
                this.bounce = -8;
                if (World.boostActive) {
                  this.bounce = -12;
                }
              }
              this.hitting = true;
            }
            if (this.world.surface == 10) {
              if (this.bounce < 0) {
                this.bounce += 1;
              }
              if (this.side == 1) {
                // Only side 1 feeds the shared World.shake value.
                World.shake += this.bounce;
              }
              this.offset += this.bounce;
              this.anchorX += this.bounce;
            } else {
              if (this.bounce < 0) {
                this.bounce += 1;
              }
              if (this.side == 1) {
                World.shake += this.bounce;
              }
              this.offset += this.bounce;
            }
          }
        } else {
          // Leaving the surface starts recovery. Phase 1 adds 2 to bounce each tick until offset
          // is at least -2, then adds -6. Phase 2 adds -3 and then 0, and snaps offset to 0 once
          // bounce is no longer negative.
          if (this.hitting) {
            this.hitting = false;
            this.bouncePhase = 1;
            this.bounce = 0;
          }
          if (this.bouncePhase == 1) {
            this.bounce += 2;
            if (this.offset >= -2) {
              this.bouncePhase = 2;
              this.bounce = -6;
            }
            if (this.side == 1) {
              World.shake += this.bounce;
            }
            this.offset += this.bounce;
          } else if (this.bouncePhase == 2) {
            if (this.bounce < 0) {
              this.bounce += 3;
            } else {
              this.offset = 0;
            }
            this.offset += this.bounce;
            if (this.side == 1) {
              World.shake += this.bounce;
            }
          }
          // Wobble recovers 4 per tick from below zero but only 1 from above, so -2 overshoots to
          // 2 and then decays to 1 and 0.
          if (this.wobble < 0) {
            this.wobble += 4;
          } else if (this.wobble > 0) {
            this.wobble -= 1;
          }
        }
        this.anchorX = (short) (this.baseX + 6 + this.wobble);
        // A sideways velocity above 3 in either direction shifts posX by one.
        if (Math.abs(this.velocity) > 3) {
          this.posX = (short) (this.baseX + this.offset + 1);
        } else {
          this.posX = (short) (this.baseX + this.offset);
        }
        // Events 5 and 6 are matched on the last digit, so 15 or 26 trigger them too, while the
        // power penalty needs roadEvent to be exactly 7. Each swap flips side between 1 and 2 only
        // when sideCooldown is zero, then sets it to 5.
        if (this.world.roadEvent % 10 == 5) {
          if (this.world.sideCooldown == 0) {
            if (this.side == 1) {
              this.side = 2;
            } else if (this.side == 2) {
              this.side = 1;
            }
            this.world.sideCooldown = 5;
          }
        } else if (this.world.roadEvent % 10 == 6) {
          if (this.world.sideCooldown == 0) {
            if (this.side == 1) {
              this.side = 2;
            } else if (this.side == 2) {
              this.side = 1;
            }
            this.world.sideCooldown = 5;
          }
        } else if (this.world.roadEvent == 7 && this.power > 10) {
          this.power -= 10;
          if (this.world.sideCooldown == 0) {
            if (this.side == 1) {
              this.side = 2;
            } else if (this.side == 2) {
              this.side = 1;
            }
            this.world.sideCooldown = 5;
          }
        }
        // A non-zero impulse replaces velocity after tilt and posX have already used the old value
        // this tick.
        if (this.impulse != 0) {
          this.velocity = this.impulse;
        }
        World.activeSide = this.side;
        int moved = 0;
        // Rival contact is checked only with barriers. Blocking sets moved, which makes the tick
        // return before frame and rising are updated.
        if (this.world.barriers) {
          if (Math.abs(this.posX - this.world.rival.posX) < 5 && this.posY - this.world.rival.posY < 30 && this.posY < 48 && this.world.leftPressed == 1) {
            int limit = this.world.laneStart[0];
            if (this.world.curve < 100) {
              // On curves below 100, the limit depends on how far the car sits above row 48 and on
              // a quarter of the first lane width.
              limit = 48 - this.posY + this.world.laneStart[0] - (this.world.laneWidth[0] >> 2);
            }
            if (limit > this.world.rival.posY && this.world.rival.posY < limit / 2 - 1) {
              this.world.rival.posY = limit / 2;
              this.posY = (short) (limit / 2 + 20);
            }
            this.frame = 0;
            this.velocity = 0;
            moved = 1;
          }
          if (Math.abs(this.posX - this.world.rival.posX) < 5 && this.world.rival.posY - this.posY < 30 && this.world.rightPressed == 1 && this.posY < this.world.rival.posY) {
            this.frame = 2;
            this.velocity = 0;
            moved = 1;
          }
        }
        this.posY += this.velocity / 2;
        // Drift scales with power; for example, a pull of 2 at power 39 reduces posY by 78 / 75 =
        // 1.
        this.posY -= this.pull * this.power / 75;
        // Impulse decays by 2 per tick. An odd start such as 3 goes to 1 and then past zero, which
        // clears both impulse and velocity, while an even start stops at 0 and leaves velocity as
        // it was.
        if (this.impulse > 0) {
          this.impulse -= 2;
          if (this.impulse < 0) {
            this.impulse = 0;
            this.velocity = 0;
          }
        } else if (this.impulse < 0) {
          this.impulse += 2;
          if (this.impulse > 0) {
            this.impulse = 0;
            this.velocity = 0;
          }
        }
        if (moved != 0) {
          return;
        }
        // Velocity maps to five poses: above 6 gives frame 4, 4 to 6 gives 3, -3 to 3 gives 2, -6
        // to -4 gives 1, and below -6 gives 0.
        if (this.velocity > 6) {
          this.frame = 4;
          this.frameDelay = 12;
        } else if (this.velocity > 3 && this.velocity <= 6) {
          this.frame = 3;
          this.frameDelay = 12;
        } else if (this.velocity < -6) {
          this.frame = 0;
          this.frameDelay = 12;
        } else if (this.velocity < -3 && this.velocity >= -6) {
          this.frame = 1;
          this.frameDelay = 12;
        } else {
          this.frame = 2;
          this.frameDelay = 12;
        }
        this.rising = this.power > previousPower;
        return;
      case 2:
        // Power is held at 0 throughout, and timer rises only on even ticks, so reaching 4 takes
        // at most eight calls.
        this.rising = false;
        this.power = 0;
        if (this.timer < 4 && this.ticks % 2 == 0) {
          this.timer += 1;
        } else if (this.timer < 4) {
        } else if (this.finished) {
          this.world.endRace();
        } else if (this.side != 1) {
          if (this.world.carType == 0) {
            this.maxPower = 39;
          } else {
            this.maxPower = 47;
          }
          this.velocity = 0;
          this.power = 0;
          this.frame = 0;
          this.offset = 0;
          this.tilt = 0;
          this.timer = 0;
          this.state = 1;
        } else {
          this.world.endRace();
        }
        return;
      default:
        return;
    }
  }
}
