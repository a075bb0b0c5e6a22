package com.meltaRel.confusion;

import com.meltaRel.Beans.DroneDirection;
import com.meltaRel.control.StickController;

/**
 * Thin wrapper that owns one StickController per instance; separate MDroneControl objects drive
 * separate controllers.
 */
public class MDroneControl {

    /**
     * switch of sending joystick command
     *
     * @param on is on
     */
    public void joyOnOff(boolean on)
    {
        // Only toggles the sending flag; startSendCommand and stopSendCommand start and stop the
        // send loop.
        controller.setSending(on);
    }

    /**
     * reset joystick's angle
     *
     * @param direction left or right joystick
     */
    public void resetJoy(DroneDirection direction)
    {
        controller.resetStick(direction);
    }

    /**
     * reset left joystick's angle
     */
    public void resetLeftJoystick()
    {
        controller.centerLeftStick();
    }

    /**
     * reset right joystick's angle
     */
    public void resetRightJoystick()
    {
        controller.centerRightStick();
    }

    /**
     * set adjust
     *
     * @param adjYaw   yaw adjust
     * @param adjRoll  roll adjust
     * @param adjPitch pitch adjust
     */
    public void setAdj(int adjYaw, int adjRoll, int adjPitch)
    {
        // Sets all three trims at once; the setAdj_* methods below set one axis each.
        controller.setTrims(adjYaw, adjRoll, adjPitch);
    }

    /**
     * Left stick X axis maps to yaw trim.
     */
    public void setAdj_left_x(int adjYaw)
    {
        controller.setYawTrim(adjYaw);
    }

    /**
     * Right stick X axis maps to roll trim.
     */
    public void setAdj_right_x(int adjRoll)
    {
        controller.setRollTrim(adjRoll);
    }

    /**
     * Right stick Y axis maps to pitch trim.
     */
    public void setAdj_right_y(int adjPitch)
    {
        controller.setPitchTrim(adjPitch);
    }

    /**
     * set flag bit
     *
     * @param flag flag mask
     */
    public void setFlag(int flag)
    {
        controller.setFlag(flag);
    }

    /**
     * Polar form: angle and intensity stand in place of the x/y pair used by setLeftJoystickValue.
     */
    public void setJoy(DroneDirection direction, int angle, int intensity)
    {
        controller.setStick(direction, angle, intensity);
    }

    public void setLeftJoystickValue(int x, int y)
    {
        controller.setLeftStick(x, y);
    }

    public void setRightJoystickValue(int x, int y)
    {
        controller.setRightStick(x, y);
    }

    public void startSendCommand()
    {
        controller.startSending();
    }

    public void stopSendCommand()
    {
        controller.stopSending();
    }

    private final StickController controller = new StickController();
}
