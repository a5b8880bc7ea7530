/*
 * Translates button, move and wheel events into mouse input for the remote session, sending each
 * through sendMouse when fastPathInput is on or as a channel key event otherwise. It tracks which
 * button is held, so presses and releases are sent only on state changes, and pressing one button
 * first releases any other. Optional delays, clamped to 0 to 1000 ms, space a left press after the
 * previous left release and a left release after its press, blocking the calling thread. After
 * three move calls with the left button held, it marks a drag and sets the sender's slowLink flag
 * until that button is released.
 */
package solvotix.tsweb.juergenwagner;

public final class MouseInput extends TunnelHandler {
    /**
     * Time of the last left release through releaseButton; setButtonState measures the mouse-down
     * delay from it.
     */
    public long lastReleaseTime;
    public int downX;
    public int downY;
    public int upX;
    public int upY;
    /**
     * 1 while the left button is held, 0 otherwise; middleButtonDown and rightButtonDown follow
     * the same convention.
     */
    public int leftButtonDown;
    private int middleButtonDown;
    private int rightButtonDown;
    /**
     * True from the third move with the left button held until that button is released; while
     * true, the session sender's slowLink flag is set.
     */
    private volatile boolean dragPending;
    /**
     * Move calls counted while the left button is held; reset to 0 on left release.
     */
    private volatile int moveCount;
    private long lastPressTime;
    private int waitBeforeMouseDown;
    private int waitBeforeMouseUp;
    /**
     * Monitor used only to sleep for the click delays; waiting is true while a thread is inside
     * that wait.
     */
    private Object waitLock;
    private volatile boolean waiting;
    
    public MouseInput(final ScreenCanvas cv, final InputChannel channel) {
        super(cv, channel);
        this.lastReleaseTime = 0L;
        this.downX = 0;
        this.downY = 0;
        this.upX = 0;
        this.upY = 0;
        this.leftButtonDown = 0;
        this.middleButtonDown = 0;
        this.rightButtonDown = 0;
        this.dragPending = false;
        this.moveCount = 0;
        this.lastPressTime = System.currentTimeMillis();
        this.waitBeforeMouseDown = 0;
        this.waitBeforeMouseUp = 0;
        this.waitLock = new Object();
        this.waiting = false;
        // Hooks this object into the session in three places: as pdu reader, as the socket's input
        // handler and as the sender's keyState.
        channel.owner.pduReader = this;
        this.sessionSettings = channel.owner;
        channel.owner.socket.registerInputHandler(this);
        channel.owner.rdpSender.keyState = this;
        if (this.sessionSettings != null) {
            // clamp the click delays to 0..1000 ms
            this.waitBeforeMouseDown = this.sessionSettings.mouseDownDelay;
            this.waitBeforeMouseUp = this.sessionSettings.mouseUpDelay;
            this.waitBeforeMouseDown = ((this.waitBeforeMouseDown < 0) ? 0 : this.waitBeforeMouseDown);
            this.waitBeforeMouseUp = ((this.waitBeforeMouseUp < 0) ? 0 : this.waitBeforeMouseUp);
            // Example: a mouseDownDelay of 1500 becomes 1000 and -5 becomes 0; nothing is logged
            // when both end up 0.
            this.waitBeforeMouseDown = ((this.waitBeforeMouseDown < 1000) ? this.waitBeforeMouseDown : 1000);
            this.waitBeforeMouseUp = ((this.waitBeforeMouseUp < 1000) ? this.waitBeforeMouseUp : 1000);
            if (this.waitBeforeMouseDown > 0 || this.waitBeforeMouseUp > 0) {
                System.out.println("Mouse click timing adjust - WaitBeforeMouseDown: " + this.waitBeforeMouseDown + " WaitBeforeMouseUp: " + this.waitBeforeMouseUp);
            }
        }
    }
    
    /**
     * Sends one wheel event built from the text after the first eight characters of delta, which
     * must parse as a double. A shorter delta returns at once without resetting idleCount, and a
     * non-numeric one throws NumberFormatException. A leading "-" selects wheel-down, otherwise
     * wheel-up.
     */
    @Override
    public final void scrollWheel(final String delta) {
        if (this.channel != null) {
            String devName = null;
            if (delta.length() < 9)
            {
                return;
            	
            }
            devName = delta.substring(8);
            int scrollCount=0;
            double scrollDevisor=0;
            if (devName.startsWith("-"))
            {
            	scrollDevisor=Double.parseDouble(devName.substring(1));
            	scrollCount=-1;
            }
            else
            {
            	scrollDevisor=Double.parseDouble(devName);
            	scrollCount=1;
            }
            if (scrollCount > 0){
                if (this.settings.fastPathInput) {
                    // The y sent is offset by posY divided by the parsed number, truncated: with
                    // posY 300, "120" sends y 302 with the up flag and "-120" sends 298 with the
                    // down flag. posY itself is not changed.
                    this.sendMouse(this.wheelUpFlag | this.downFlag, this.posX, this.posY + new Double(this.posY / scrollDevisor).intValue());
                } else {
                    this.channel.sendKeyEvent(this.nextRequestId(), this.target, this.wheelUpFlag | this.downFlag, this.posX, this.posY + new Double(this.posY / scrollDevisor).intValue());
                }
            }
            else if (this.settings.fastPathInput) {
                this.sendMouse(this.wheelDownFlag | this.downFlag, this.posX, this.posY - new Double(this.posY / scrollDevisor).intValue());
            } else {
                this.channel.sendKeyEvent(this.nextRequestId(), this.target, this.wheelDownFlag | this.downFlag, this.posX, this.posY - new Double(this.posY / scrollDevisor).intValue());
            }
        }
        this.idleCount = 0;
    }
    
    /**
     * Sends a move only when the position changed, and stores it as the current position that
     * every button and wheel event uses.
     */
    @Override
    public final void moveMouse(final int x, final int y) {
        if (this.channel != null) {
            if (this.posX != x || this.posY != y) {
                this.posX = x;
                this.posY = y;
                if (this.settings.fastPathInput) {
                    this.sendMouse(this.moveFlag, x, y);
                } else {
                    this.channel.sendKeyEvent(this.nextRequestId(), this.target, this.moveFlag, x, y);
                }
            }
            // Counting happens on every call while the left button is held, even when the position
            // did not change; the third call starts a drag, but only when the session has an
            // rdpSender.
            if (!this.dragPending && this.leftButtonDown == 1) {
                ++this.moveCount;
                if (this.moveCount == 3 && this.sessionSettings.rdpSender != null) {
                    this.dragPending = true;
                    this.sessionSettings.rdpSender.slowLink = true;
                }
            }
        }
        this.idleCount = 0;
    }
    
    /**
     * Presses button 1 (left), 3 (right) or any other value (middle). Any other held button is
     * released first, so at most one is down afterwards, and pressing a button already held sends
     * nothing.
     */
    @Override
    public final void setButtonState(final int button) {
        if (this.channel != null) {
            if (button == 1) {
                if (this.rightButtonDown == 1) {
                    if (this.settings.fastPathInput) {
                        this.sendMouse(this.rightButtonFlag, this.posX, this.posY);
                    } else {
                        this.channel.sendKeyEvent(this.nextRequestId(), this.target, this.rightButtonFlag, this.posX, this.posY);
                    }
                    this.rightButtonDown = 0;
                }
                if (this.middleButtonDown == 1) {
                    if (this.settings.fastPathInput) {
                        this.sendMouse(this.middleButtonFlag, this.posX, this.posY);
                    } else {
                        this.channel.sendKeyEvent(this.nextRequestId(), this.target, this.middleButtonFlag, this.posX, this.posY);
                    }
                    this.middleButtonDown = 0;
                }
                if (this.leftButtonDown == 0) {
                    // Keeps a minimum gap between a left release and the next press: with
                    // waitBeforeMouseDown 200 and the release 50 ms ago, the thread waits 150 ms.
                    // An interrupted or failed wait is ignored and the press still goes out.
                    if (this.waitBeforeMouseDown > 0) {
                        long testMoment = System.currentTimeMillis();
                        final long wt = testMoment - this.lastReleaseTime;
                        if (wt < this.waitBeforeMouseDown) {
                            try {
                                synchronized (this.waitLock) {
                                    this.waiting = true;
                                    this.waitLock.wait(this.waitBeforeMouseDown - wt);
                                    this.waiting = false;
                                }
                            } catch (final Exception ex) {}
                            testMoment = System.currentTimeMillis();
                        }
                        // lastPressTime is the base for the mouse-up delay in releaseButton.
                        this.lastPressTime = testMoment;
                    } else {
                        this.lastPressTime = System.currentTimeMillis();
                    }
                    if (this.settings.fastPathInput) {
                        this.sendMouse(this.leftButtonFlag | this.downFlag, this.posX, this.posY);
                    } else {
                        this.channel.sendKeyEvent(this.nextRequestId(), this.target, this.leftButtonFlag | this.downFlag, this.posX, this.posY);
                    }
                    this.leftButtonDown = 1;
                    this.downX = this.posX;
                    this.downY = this.posY;
                }
            } else if (button == 3) {
                if (this.leftButtonDown == 1) {
                    if (this.settings.fastPathInput) {
                        this.sendMouse(this.leftButtonFlag, this.posX, this.posY);
                    } else {
                        this.channel.sendKeyEvent(this.nextRequestId(), this.target, this.leftButtonFlag, this.posX, this.posY);
                    }
                    this.leftButtonDown = 0;
                }
                if (this.middleButtonDown == 1) {
                    if (this.settings.fastPathInput) {
                        this.sendMouse(this.middleButtonFlag, this.posX, this.posY);
                    } else {
                        this.channel.sendKeyEvent(this.nextRequestId(), this.target, this.middleButtonFlag, this.posX, this.posY);
                    }
                    this.middleButtonDown = 0;
                }
                if (this.rightButtonDown == 0) {
                    if (this.settings.fastPathInput) {
                        this.sendMouse(this.rightButtonFlag | this.downFlag, this.posX, this.posY);
                    } else {
                        this.channel.sendKeyEvent(this.nextRequestId(), this.target, this.rightButtonFlag | this.downFlag, this.posX, this.posY);
                    }
                    this.rightButtonDown = 1;
                }
            } else {
                if (this.leftButtonDown == 1) {
                    if (this.settings.fastPathInput) {
                        this.sendMouse(this.leftButtonFlag, this.posX, this.posY);
                    } else {
                        this.channel.sendKeyEvent(this.nextRequestId(), this.target, this.leftButtonFlag, this.posX, this.posY);
                    }
                    this.leftButtonDown = 0;
                }
                if (this.rightButtonDown == 1) {
                    if (this.settings.fastPathInput) {
                        this.sendMouse(this.rightButtonFlag, this.posX, this.posY);
                    } else {
                        this.channel.sendKeyEvent(this.nextRequestId(), this.target, this.rightButtonFlag, this.posX, this.posY);
                    }
                    this.rightButtonDown = 0;
                }
                if (this.middleButtonDown == 0) {
                    if (this.settings.fastPathInput) {
                        this.sendMouse(this.middleButtonFlag | this.downFlag, this.posX, this.posY);
                    } else {
                        this.channel.sendKeyEvent(this.nextRequestId(), this.target, this.middleButtonFlag | this.downFlag, this.posX, this.posY);
                    }
                    this.middleButtonDown = 1;
                }
            }
        }
        this.idleCount = 0;
    }
    
    /**
     * Releases every held button at the current position with no delay; unlike releaseButton it
     * leaves lastReleaseTime and upX/upY unchanged and does not reset idleCount.
     */
    @Override
    public final void releaseButtons() {
        if (this.leftButtonDown == 1) {
            if (this.settings.fastPathInput) {
                this.sendMouse(this.leftButtonFlag, this.posX, this.posY);
            } else {
                this.channel.sendKeyEvent(this.nextRequestId(), this.target, this.leftButtonFlag, this.posX, this.posY);
            }
            this.leftButtonDown = 0;
            // Ends a drag started in moveMouse so slowLink is cleared again.
            if (this.dragPending && this.sessionSettings.rdpSender != null) {
                this.dragPending = false;
                this.sessionSettings.rdpSender.slowLink = false;
            }
            this.moveCount = 0;
        }
        if (this.rightButtonDown == 1) {
            if (this.settings.fastPathInput) {
                this.sendMouse(this.rightButtonFlag, this.posX, this.posY);
            } else {
                this.channel.sendKeyEvent(this.nextRequestId(), this.target, this.rightButtonFlag, this.posX, this.posY);
            }
            this.rightButtonDown = 0;
        }
        if (this.middleButtonDown == 1) {
            if (this.settings.fastPathInput) {
                this.sendMouse(this.middleButtonFlag, this.posX, this.posY);
            } else {
                this.channel.sendKeyEvent(this.nextRequestId(), this.target, this.middleButtonFlag, this.posX, this.posY);
            }
            this.middleButtonDown = 0;
        }
    }
    
    /**
     * Releases button 1 (left), 3 (right) or any other value (middle), and only if that button is
     * held.
     */
    @Override
    public final void releaseButton(final int button) {
        if (this.channel != null) {
            if (button == 1) {
                if (this.leftButtonDown == 1) {
                    // Keeps a minimum hold time for the left button: with waitBeforeMouseUp 100
                    // and the press 30 ms ago, the thread waits 70 ms before the release is sent.
                    if (this.waitBeforeMouseUp > 0) {
                        final long testMoment = System.currentTimeMillis();
                        final long wt = testMoment - this.lastPressTime;
                        if (wt < this.waitBeforeMouseUp) {
                            try {
                                synchronized (this.waitLock) {
                                    this.waiting = true;
                                    this.waitLock.wait(this.waitBeforeMouseUp - wt);
                                    this.waiting = false;
                                }
                            } catch (final Exception ex) {}
                        }
                    }
                    if (this.settings.fastPathInput) {
                        this.sendMouse(this.leftButtonFlag, this.posX, this.posY);
                    } else {
                        this.channel.sendKeyEvent(this.nextRequestId(), this.target, this.leftButtonFlag, this.posX, this.posY);
                    }
                    this.leftButtonDown = 0;
                    if (this.dragPending && this.sessionSettings.rdpSender != null) {
                        this.dragPending = false;
                        this.sessionSettings.rdpSender.slowLink = false;
                    }
                    this.moveCount = 0;
                    // Set after the release is sent, so the next press in setButtonState measures
                    // its delay from here.
                    this.lastReleaseTime = System.currentTimeMillis();
                    this.upX = this.posX;
                    this.upY = this.posY;
                }
            } else if (button == 3) {
                if (this.rightButtonDown == 1) {
                    if (this.settings.fastPathInput) {
                        this.sendMouse(this.rightButtonFlag, this.posX, this.posY);
                    } else {
                        this.channel.sendKeyEvent(this.nextRequestId(), this.target, this.rightButtonFlag, this.posX, this.posY);
                    }
                    this.rightButtonDown = 0;
                }
            } else if (this.middleButtonDown == 1) {
                if (this.settings.fastPathInput) {
                    this.sendMouse(this.middleButtonFlag, this.posX, this.posY);
                } else {
                    this.channel.sendKeyEvent(this.nextRequestId(), this.target, this.middleButtonFlag, this.posX, this.posY);
                }
                this.middleButtonDown = 0;
            }
        }
        this.idleCount = 0;
    }
}
