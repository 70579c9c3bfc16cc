/*
 * Turns multi-finger touches into gamepad state and camera look for the native side. onSizeChanged
 * lays out every stick, button and the toggle from the view size, so hit-testing only works once
 * it has run. onTouchEvent binds each new pointer id to a hit target in owner. move turns later
 * finger positions into clamped stick axes or free-look deltas. The shared held mask and
 * lx/ly/rx/ry axes are pushed through send, which also redraws.
 */
package ch.plum.wdrecomp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * Virtual touch gamepad, drawn across the native surface. Multi-touch: each pointer is bound to
 * whatever it first lands on (left stick, right stick, a button, or empty screen). Dragging on empty
 * screen is free camera look and a quick tap there is a screen tap. Buttons, triggers and both
 * sticks are reported to the native side via WdActivity.nativeSetPad.
 */
public class PadView extends View {
    /**
     * Look deltas are already divided by view width or height, so at 1.0 a drag across the full
     * width adds up to a look of 1.0.
     */
    static final float LOOK_GAIN = 1.0f; // finger px -> normalized look

    // Gamepad bitmask passed to WdActivity.nativeSetPad; LT/RT are sent as separate trigger values.
    static final int A=1<<12,B=1<<13,X=1<<14,Y=1<<15,LB=1<<8,RB=1<<9,LT=1<<16,RT=1<<17;
    /**
     * These low 16 bits are what send forwards as the button mask; LT and RT sit above them and
     * are masked off there.
     */
    static final int BACK=1<<5,START=1<<4,LS=1<<6,RS=1<<7;   // bit 5 = Map button; bit 4 = Start
    static final int DPAD_UP=1<<0,DPAD_DOWN=1<<1,DPAD_LEFT=1<<2,DPAD_RIGHT=1<<3;

    private final Paint fill=new Paint(Paint.ANTI_ALIAS_FLAG), stroke=new Paint(Paint.ANTI_ALIAS_FLAG), text=new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * lx and ly stay within the unit circle, with up positive.
     */
    private float stickCx,stickCy,stickR,lx,ly;   // LEFT movement stick
    private float rStickCx,rStickCy,rStickR,rx,ry;            // RIGHT stick
    private long tapT0; private float tapX0,tapY0; private boolean tapMoved; // tap-to-interact gesture
    /**
     * OR of the bits of every button a pointer currently holds; cleared by release and when the
     * last pointer lifts.
     */
    private int held;
    private boolean shown;
    private final RectF toggle=new RectF();

    private static final class Btn { final String label; final int bits; final boolean round; final RectF r=new RectF();
        Btn(String l,int b,boolean rd){label=l;bits=b;round=rd;} }
    private final Btn[] btns=new Btn[]{
        new Btn("A",A,true),new Btn("B",B,true),new Btn("X",X,true),new Btn("Y",Y,true),
        new Btn("LB",LB,false),new Btn("RB",RB,false),new Btn("LT",LT,false),new Btn("RT",RT,false),
        new Btn("Map",BACK,false),new Btn("Start",START,false),
        new Btn("LS",LS,true),new Btn("RS",RS,true),
        new Btn("↑",DPAD_UP,false),new Btn("↓",DPAD_DOWN,false),new Btn("←",DPAD_LEFT,false),new Btn("→",DPAD_RIGHT,false) };

    public PadView(Context c,String touchMode){
        super(c);
        // "on"/"off" force the pad; anything else shows it only when no hardware gamepad is attached.
        if("on".equals(touchMode))shown=true; else if("off".equals(touchMode))shown=false; else shown=!hasHardwareGamepad();
        stroke.setStyle(Paint.Style.STROKE); stroke.setStrokeWidth(3f); stroke.setColor(Color.argb(170,255,255,255));
        text.setColor(Color.argb(225,255,255,255)); text.setTextAlign(Paint.Align.CENTER);
    }

    // Whether a real (non-virtual) gamepad or joystick is attached, ignoring fingerprint sensors and
    // other internal devices that also report gamepad sources.
    private static boolean hasHardwareGamepad(){
        // Skips virtual devices and a few name patterns; any remaining device with full joystick
        // or gamepad source bits counts.
        for(int id:InputDevice.getDeviceIds()){
            InputDevice d=InputDevice.getDevice(id); if(d==null||d.isVirtual())continue;
            String nm=d.getName()!=null?d.getName().toLowerCase(Locale.ROOT):"";
            if(nm.contains("fpc")||nm.contains("fingerprint")||nm.contains("uinput")||nm.contains("gpio"))continue;
            int s=d.getSources();
            if((s&InputDevice.SOURCE_JOYSTICK)==InputDevice.SOURCE_JOYSTICK||(s&InputDevice.SOURCE_GAMEPAD)==InputDevice.SOURCE_GAMEPAD)return true;
        }
        return false;
    }

    /** Hides the on-screen pad and releases all its inputs; a no-op once already hidden. */
    public void hideForGamepad(){ if(shown){shown=false; release(); invalidate();} }

    @Override protected void onSizeChanged(int w,int h,int ow,int oh){
        // Everything scales from s, one twelfth of the shorter side; for example, at 2400x1080,
        // s=90, so stickR=139.5, stickCx=207 and stickCy=855.
        float s=Math.min(w,h)/12f;
        stickR=s*1.55f; stickCx=s*2.30f; stickCy=h-s*2.50f;
        // Face buttons in a diamond at the bottom right (A bottom, Y top).
        float bs=s*0.72f,gap=s*1.22f,cx=w-s*2.5f,cy=h-s*2.70f;
        btns[0].r.set(cx-bs,cy+gap-bs,cx+bs,cy+gap+bs);   // A  bottom
        btns[1].r.set(cx+gap-bs,cy-bs,cx+gap+bs,cy+bs);   // B  right
        btns[2].r.set(cx-gap-bs,cy-bs,cx-gap+bs,cy+bs);   // X  left
        btns[3].r.set(cx-bs,cy-gap-bs,cx+bs,cy-gap+bs);   // Y  top
        // The bumper row sits at h-6.4s and the trigger row above it at h-7.6s; at h=1080 and
        // s=90, LB spans y 504..585 and LT spans 396..477.
        float bw=s*2.1f,tbh=s*0.9f,right=s*0.5f,top1=h-s*6.4f,top2=h-s*7.6f;
        btns[4].r.set(right,top1,right+bw,top1+tbh); btns[6].r.set(right,top2,right+bw,top2+tbh);
        btns[5].r.set(w-right-bw,top1,w-right,top1+tbh); btns[7].r.set(w-right-bw,top2,w-right,top2+tbh);
        float mid=w/2f,sy=s*0.4f,sy2=s*1.2f;
        btns[8].r.set(mid-s*2.5f,sy,mid-s*0.35f,sy2); btns[9].r.set(mid+s*0.35f,sy,mid+s*2.5f,sy2);
        // Left-stick click (LS) sits below and right of the left stick; right-stick click (RS) below
        // and left of the right stick. Both are placed relative to the stick radius.
        float sb=s*0.52f;
        btns[10].r.set(stickCx+stickR*1.25f-sb,stickCy+stickR*0.85f-sb,stickCx+stickR*1.25f+sb,stickCy+stickR*0.85f+sb);
        // With w=2400 and s=90, rStickCx=1833, which keeps it left of the face diamond centred at
        // 2175.
        rStickR=s*1.35f; rStickCx=w-s*6.3f; rStickCy=stickCy;   // RIGHT stick, bottom-right, aligned with the left stick
        btns[11].r.set(rStickCx-rStickR*1.25f-sb,rStickCy+rStickR*0.85f-sb,rStickCx-rStickR*1.25f+sb,rStickCy+rStickR*0.85f+sb);
        // The D-pad centre is 3.1s right of the left stick centre and 4.4s up from the bottom
        // edge.
        float dx=stickCx+s*3.1f, dy=h-s*4.40f, ds=s*0.48f, dg=s*1.06f;
        btns[12].r.set(dx-ds,dy-dg-ds,dx+ds,dy-dg+ds); btns[13].r.set(dx-ds,dy+dg-ds,dx+ds,dy+dg+ds);
        btns[14].r.set(dx-dg-ds,dy-ds,dx-dg+ds,dy+ds); btns[15].r.set(dx+dg-ds,dy-ds,dx+dg+ds,dy+ds);
        // The toggle shares the Map/Start row at the top right and is drawn and hit even while the
        // pad is hidden.
        toggle.set(w-s*2.0f,sy,w-sy,sy2);
        text.setTextSize(s*0.42f);
    }

    @Override protected void onDraw(Canvas c){
        fill.setColor(Color.argb(95,0,0,0)); c.drawRoundRect(toggle,12,12,fill); c.drawRoundRect(toggle,12,12,stroke);
        c.drawText(shown?"Pad ✕":"Pad",toggle.centerX(),toggle.centerY()+text.getTextSize()/3f,text);
        if(!shown)return;
        fill.setColor(Color.argb(58,255,255,255)); c.drawCircle(stickCx,stickCy,stickR,fill); c.drawCircle(stickCx,stickCy,stickR,stroke);
        fill.setColor(Color.argb(145,255,255,255)); c.drawCircle(stickCx+lx*stickR,stickCy-ly*stickR,stickR*0.40f,fill);
        // right stick
        fill.setColor(Color.argb(58,255,255,255)); c.drawCircle(rStickCx,rStickCy,rStickR,fill); c.drawCircle(rStickCx,rStickCy,rStickR,stroke);
        fill.setColor(Color.argb(145,255,255,255)); c.drawCircle(rStickCx+rx*rStickR,rStickCy-ry*rStickR,rStickR*0.40f,fill);
        for(Btn b:btns){
            boolean on=(held&b.bits)!=0;
            fill.setColor(on?Color.argb(175,0,200,232):Color.argb(75,0,0,0));
            if(b.round){c.drawOval(b.r,fill);c.drawOval(b.r,stroke);}
            else{c.drawRoundRect(b.r,14,14,fill);c.drawRoundRect(b.r,14,14,stroke);}
            c.drawText(b.label,b.r.centerX(),b.r.centerY()+text.getTextSize()/3f,text);
        }
    }

    private static final int STICK=-1,TOGGLEID=-3,RSTICK=-4;
    // Returns TOGGLEID, STICK, RSTICK, a button index, or -2 for empty screen (free look / tap).
    private int hit(float x,float y){
        if(toggle.contains(x,y))return TOGGLEID;
        // While the pad is hidden, every touch outside the toggle counts as empty screen, so free
        // look and taps still work. Otherwise the left stick wins first (squared distance under
        // 2.1 stickR², about 1.45 radii), then the right stick (about 1.38 radii), then buttons.
        if(!shown)return -2;
        { float ddx=x-stickCx,ddy=y-stickCy; if(ddx*ddx+ddy*ddy<stickR*stickR*2.1f)return STICK; }
        { float ddx=x-rStickCx,ddy=y-rStickCy; if(ddx*ddx+ddy*ddy<rStickR*rStickR*1.9f)return RSTICK; }
        // Buttons are hit-tested with a 14% margin on each side; the first match wins.
        for(int i=0;i<btns.length;i++){ RectF rr=new RectF(btns[i].r); rr.inset(-rr.width()*0.14f,-rr.height()*0.14f);
            // rr is a copy, so the margin never grows the stored rectangle that onDraw uses.
            if(rr.contains(x,y))return i; }
        return -2;
    }

    @Override public boolean onTouchEvent(MotionEvent e){
        // owner is keyed by pointer id because the id stays fixed for a finger while its index can
        // shift between events.
        int act=e.getActionMasked(),idx=e.getActionIndex(),pid=e.getPointerId(idx);
        switch(act){
            case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_POINTER_DOWN:{
                int k=hit(e.getX(idx),e.getY(idx));
                // Toggle pointers are never stored in owner, so lifting them only resends the
                // already-released state.
                if(k==TOGGLEID){shown^=true;release();invalidate();break;}
                owner.put(pid,k);
                if(k==-2){ // free-look gesture: reset the look anchor and time it for a tap-to-interact
                    float[] at={e.getX(idx),e.getY(idx)}; look.put(pid,at);
                    tapX0=at[0];tapY0=at[1];tapT0=e.getEventTime();tapMoved=false; }
                // Trigger buttons set their LT/RT bits here, and send turns those bits into 255
                // trigger values.
                if(k>=0){held|=btns[k].bits;send();}
                // Running move at once means a finger landing off-centre on a stick deflects it
                // without waiting for a MOVE event.
                move(e);
                break;
            }
            case MotionEvent.ACTION_MOVE: move(e); break;
            case MotionEvent.ACTION_UP: case MotionEvent.ACTION_POINTER_UP: case MotionEvent.ACTION_CANCEL:{
                Integer o=owner.get(pid);owner.remove(pid);
                // After a final UP or CANCEL no pointers remain, so the whole map is cleared
                // rather than only this id.
                if(act==MotionEvent.ACTION_CANCEL||act==MotionEvent.ACTION_UP)owner.clear();
                if(o!=null){
                    if(o==STICK){lx=0;ly=0;}
                    if(o==RSTICK){rx=0;ry=0;}
                    // A tap is a look gesture that never left the deadzone and lifted within 300
                    // ms; the position is sent as a 0..1 fraction of the view.
                    if(o==-2 && !tapMoved && e.getEventTime()-tapT0<300) // a quick tap (no real drag) = interact at that screen tap
                        WdActivity.nativeTap(e.getX(idx)/getWidth(),e.getY(idx)/getHeight());
                    if(o>=0)held&=~btns[o].bits;
                }
                // Lifting the last finger resets all buttons and axes, whatever individual lifts
                // left behind.
                if(owner.size()==0){held=0;lx=0;ly=0;rx=0;ry=0;}
                send();
                break;
            }
        }
        return true;
    }

    private void move(MotionEvent e){
        boolean posted=false;
        for(int i=0;i<e.getPointerCount();i++){
            // Pointers without an owner entry, such as one that hit the toggle, are ignored.
            Integer o=owner.get(e.getPointerId(i)); if(o==null)continue;
            float x=e.getX(i),y=e.getY(i);
            if(o==STICK){
                // Offsets are measured in stick radii; a finger two radii to the right gives nx=2
                // and m=2, so it is clamped to 1.
                float dx=x-stickCx,dy=y-stickCy,nx=dx/stickR,ny=dy/stickR,m=(float)Math.hypot(nx,ny);
                if(m>1f){nx/=m;ny/=m;}
                // An unchanged value skips posted, so no redundant nativeSetPad call is made.
                if(nx==lx&&-ny==ly)continue; lx=nx;ly=-ny; // screen y grows downward; stick up is positive
            } else if(o==RSTICK){
                float dx=x-rStickCx,dy=y-rStickCy,nx=dx/rStickR,ny=dy/rStickR,m=(float)Math.hypot(nx,ny);
                if(m>1f){nx/=m;ny/=m;}
                if(nx==rx&&-ny==ry)continue; rx=nx;ry=-ny; // same y flip as the move stick
            } else if(o==-2){ // free-look drag pans the camera (empty screen, not a button)
                // a drag past a small deadzone marks it NOT a tap (so lifting after a look doesn't
                // also fire an interact)
                if(Math.hypot(x-tapX0,y-tapY0)>Math.max(stickR*0.15f,12)) tapMoved=true;
                // Deltas run from this finger's previous event, and its place is updated even before
                // tapMoved, so motion inside the deadzone is never sent as look.
                float[] at=look.get(e.getPointerId(i));
                if(tapMoved) WdActivity.nativeLook((x-at[0])*LOOK_GAIN/getWidth(),(y-at[1])*LOOK_GAIN/getHeight());
                at[0]=x;at[1]=y;continue;
            } else continue;
            // Only stick changes set posted; look deltas go out through nativeLook and never call
            // send.
            posted=true;
        }
        if(posted)send();
    }

    /**
     * Used both when the toggle is pressed and when hiding for a hardware gamepad, so the native
     * side never keeps stale presses.
     */
    private void release(){owner.clear();held=0;lx=0;ly=0;rx=0;ry=0;send();}
    private void send(){
        // Axes scale to ±32767 (lx=1 gives 32767, lx=-0.5 gives -16383). Triggers are either 0 or
        // 255, and the mask drops bits 16 and up.
        WdActivity.nativeSetPad(held&0xFFFF,(held&LT)!=0?255:0,(held&RT)!=0?255:0,
                                (int)(lx*32767),(int)(ly*32767),(int)(rx*32767),(int)(ry*32767));
        invalidate();
    }
    /**
     * Maps pointer id to its hit result: STICK, RSTICK, a button index, or -2 for look/tap.
     */
    private final SparseArray<Integer> owner=new SparseArray<>();
    /** Last free-look position of each look pointer, by pointer id. */
    private final SparseArray<float[]> look=new SparseArray<>();
}
