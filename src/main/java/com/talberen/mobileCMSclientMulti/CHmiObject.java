/*
 * Builds and draws the shapes of an HMI screen on an Android Canvas, where tag-driven actions
 * change each shape's visibility, colour, size, position and text on every draw. GetNewObject maps
 * a ShapeType to one of the inner drawable classes. All of them share CDrawObjcet's bounding
 * rectangle, three paints and nine-slot action array. Each subclass's DrawObject first calls its
 * parent's, which applies the base actions to the rectangle and paints and returns false when a
 * visibility condition fails, and then draws from the updated state. Groups draw their children in
 * list order and answer touch hit-tests by scanning the children from last to first. Setters
 * record the original location, size and colours, which the actions use as a baseline to compute
 * from or to restore.
 */
package com.talberen.mobileCMSclientMulti;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.ArrayList;

/**
 * Holds no state of its own. The drawable classes are non-static inner classes, so each object
 * made by GetNewObject is bound to the CHmiObject instance that created it.
 */
public class CHmiObject {

    /**
     * Each constant carries the integer code that GetNewObject switches on. None (0) has no
     * matching case there and yields null.
     */
    public enum ShapeType {
        None(0),
        Group(1),
        Straight(2),
        Circle(3),
        Chord(4),
        Rectangle(5),
        R_Rectangle(6),
        Polygon(7),
        Text(8),
        Value(9),
        Image(10);
        private int value;
        ShapeType(int val){
            value = val;
        }
        public int GetValue(){
            return value;
        }
    }

    public enum TextAlignment{
        Left(0),
        Center(1),
        Right(2);
        private int value;
        TextAlignment(int val){
            value = val;
        }
    }

    /**
     * Base of every drawable. It keeps the live rectangle and paints that actions mutate during
     * DrawObject, plus the original geometry and colours those actions compute from or fall back
     * to.
     */
    public class CDrawObjcet{

        private ShapeType type;
        private int lineWidth = 0;
        /**
         * Current on-screen bounds. Size and move actions rewrite its edges on each draw, and
         * TouchContain and every subclass draw read it afterwards.
         */
        private RectF outLineRect;
        private Paint insidePaint;
        private Paint outLinePaint;
        private Paint textPaint;
        // 그라데이션에 사용되는 색
        private int gradationColor = 0;
        // 투명, 그라데이션 여부
        private boolean transparent = false;
        private boolean gradation = false;
        private boolean gradationHorizon = false;
        // 색상 액션 조건이 맞지 않을 때 되돌릴 원래 색
        private int oriInsideColor, oriOutLineColor, oriTextColor;

        /**
         * Written by the visibility action inside DrawObject and read by TouchContain, so a hidden
         * object stops taking touches only after a draw has evaluated its condition.
         */
        public boolean IsVisibleState;
        // 도형/그룹 액션
        private CHmiAction.CObjectAction actions[];
        // 최초 좌표
        private Point oriLocation;
        private int oriWidth, oriHeight;

        public CDrawObjcet(){
            oriLocation = new Point();
            outLineRect = new RectF();
            insidePaint = new Paint();
            outLinePaint = new Paint();
            textPaint = new Paint();
            insidePaint.setAntiAlias(true);
            outLinePaint.setAntiAlias(true);
            insidePaint.setStyle(Style.FILL);
            outLinePaint.setStyle(Style.STROKE);

            IsVisibleState = true;
            // Nine slots indexed by the CHmiAction OBJECT_ACTION constants. Empty slots stay null,
            // and every reader checks for null before use.
            actions = new CHmiAction.CObjectAction[9];
        }

        public Paint GetInsidePaint(){return insidePaint;}
        public Paint GetOutLinePaint(){return outLinePaint;}
        public Paint GetTextPaint(){return textPaint;}
        public RectF GetOutLineRect(){return outLineRect;}
        public int GetLeft(){return (int)outLineRect.left;}
        public int GetTop(){return (int)outLineRect.top;}

        public ShapeType GetType(){return type;}
        public void SetType(ShapeType type){this.type = type;}
        public int GetDefaultX(){return oriLocation.x;}
        public int GetDefaultY(){return oriLocation.y;}
        /**
         * offsetTo moves the rectangle while keeping its width and height. The same point becomes
         * the origin that the move actions offset from.
         */
        public void SetDefaultLocation(int x, int y){
            outLineRect.offsetTo(x, y);
            oriLocation.x = x;
            oriLocation.y = y;
        }
        /**
         * Turns the stored origin into an offset from the given point. For example, an origin of
         * (150,80) with a group point of (100,50) becomes (50,30). Each call subtracts again from
         * the value already stored.
         */
        public void SetGroupOffset(int x, int y){
            x = oriLocation.x - x;
            y = oriLocation.y - y;
            outLineRect.offsetTo(x, y);
            oriLocation.x = x;
            oriLocation.y = y;
        }
        /**
         * Moves only the drawn rectangle. oriLocation is untouched, so the next move action
         * recomputes from the original point.
         */
        public void SetNewLocation(int x, int y){
            outLineRect.offsetTo(x, y);
        }
        public int GetDefaultWidth(){return oriWidth;}
        /**
         * The right edge is placed from the current left edge, so the rectangle keeps its
         * position. The width is also recorded as the baseline for the width and horizontal-move
         * actions.
         */
        public void SetDefaultWidth(int w){outLineRect.right = outLineRect.left + w;    oriWidth = w;}
        public int GetDefaultHeight(){return oriHeight;}
        public void SetDefaultHeight(int h){outLineRect.bottom = outLineRect.top + h;   oriHeight = h;}

        public int GetLineWidth(){ return lineWidth;}
        public void SetLineWidth(int lineWidth){
            this.lineWidth = lineWidth;
            outLinePaint.setStrokeWidth(lineWidth);
        }
        public int GetOutLineColor(){return outLinePaint.getColor();}
        /**
         * Besides setting the paint, each of the three colour setters stores its colour as the
         * value the colour action restores when none of its conditions match.
         */
        public void SetOutLineColor(int outlinecolor){
            oriOutLineColor = outlinecolor;
            outLinePaint.setColor(outlinecolor);
        }
        public int GetInsideColor(){return insidePaint.getColor();}
        public void SetInsideColor(int insidecolor){
            oriInsideColor = insidecolor;
            insidePaint.setColor(insidecolor);
        }
        public int GetTextColor(){return textPaint.getColor();}
        public void SetTextColor(int textcolor){
            oriTextColor = textcolor;
            textPaint.setColor(textcolor);
        }
        public int GetGradationColor(){return gradationColor;}
        public void SetGradationColor(int gradationColor){ this.gradationColor = gradationColor; }

        public boolean IsTransparent(){ return transparent; }
        /**
         * Only the fill paint's alpha changes. Paint.setColor also replaces alpha, so a later
         * SetInsideColor or a matched colour condition brings the fill back to that colour's own
         * alpha.
         */
        public void SetTransparent(boolean transparent){
            this.transparent = transparent;
            if(transparent){
                insidePaint.setAlpha(0x00);
            }
            else
                insidePaint.setAlpha(0xFF);
        }

        public boolean IsGradation(){return gradation;}
        /**
         * The gradient runs from the fill paint's current colour to gradationColor across the
         * rectangle as it is at this call. Location, size, inside colour and gradationColor
         * therefore need to be set beforehand. Only the exact string Horizontal switches to
         * horizontal; any other direction leaves gradationHorizon as it was.
         */
        public void SetGradation(boolean enable, String direction){
            gradation = enable;
            if(direction.equals("Horizontal"))  SetGradationHorizon(true);
            if(gradationHorizon)
                insidePaint.setShader(
                    new LinearGradient(
                            outLineRect.left, outLineRect.top, outLineRect.right, outLineRect.top,
                            insidePaint.getColor(), gradationColor, Shader.TileMode.CLAMP));
            else
                insidePaint.setShader(
                        new LinearGradient(
                                outLineRect.left, outLineRect.top, outLineRect.left, outLineRect.bottom,
                                insidePaint.getColor(), gradationColor, Shader.TileMode.CLAMP));
        }
        public boolean IsGradationHorizon(){ return gradationHorizon;}
        public void SetGradationHorizon(boolean horizon){
            gradationHorizon = horizon;
        }

        // 활성화된 액션이 하나라도 있는지 확인한다
        public boolean IsAction(){
            // Scans all nine slots. An action that is present but disabled counts as absent.
            for(int i=0;i<actions.length;i++)
                if(actions[i] != null && actions[i].IsEnable())
                    return true;
            return false;
        }
        /**
         * Only the touch slot is consulted. Groups use this to decide whether a hit on themselves
         * or on a child is returned.
         */
        public boolean HasTouchAction(){
            if(actions[CHmiAction.OBJECT_ACTION_TOUCH] == null)  return false;
            return actions[CHmiAction.OBJECT_ACTION_TOUCH].IsEnable();
        }
        public CHmiAction.CObjectAction GetAction(int index){return actions[index];}
        public void InputAction(int index, CHmiAction.CObjectAction action){
            actions[index] = action;
        }

        // 표시/색상/크기/이동 액션을 실시한다
        public boolean DrawObject(Canvas canvas){

            // Slots 0 to 5 run in index order. A failed visibility condition returns false before
            // any later slot runs, and subclasses then skip their own drawing.
            actionLoop:
            for(int aiIndex = 0; aiIndex < 6; aiIndex++){
                // 액션이 존재한다면 인덱스별 처리를 해준다
                if(actions[aiIndex] == null || !actions[aiIndex].IsEnable())
                    continue;

                switch (aiIndex){
                    case CHmiAction.OBJECT_ACTION_VISIBLE: // 표시여부
                        // CompareActionCondition tests the action's tag against the condition. A
                        // failure also clears IsVisibleState, which makes TouchContain ignore the
                        // object.
                        CHmiAction.CActionVisible visible = (CHmiAction.CActionVisible)actions[aiIndex];
                        if(!CHmiAction.CompareActionCondition(visible.GetActionTag(), visible.GetCondition())){
                            IsVisibleState = false;
                            return false;
                        }
                        IsVisibleState = true;
                        break;
                    case CHmiAction.OBJECT_ACTION_COLOR: // 색상
                        CHmiAction.CActionColor colorAction = (CHmiAction.CActionColor)actions[aiIndex];
                        // The first of the eight conditions that matches wins. Its colours go to
                        // all three paints, and the labelled continue skips the restore below and
                        // goes on to the next slot.
                        for(int i=0;i<8;i++)
                        {
                            CHmiAction.CActionCondition condition = colorAction.GetConditions(i);
                            if(CHmiAction.CompareActionCondition(colorAction.GetActionTag(), condition)){
                                insidePaint.setColor(condition.GetSolidColor());
                                outLinePaint.setColor(condition.GetLineColor());
                                textPaint.setColor(condition.GetTextColor());
                                continue actionLoop;
                            }
                        }
                        // No condition matched, so the colours saved by the Set*Color setters come
                        // back. Without this, the last matched colour would stay after the tag
                        // leaves every range.
                        insidePaint.setColor(oriInsideColor);
                        outLinePaint.setColor(oriOutLineColor);
                        textPaint.setColor(oriTextColor);
                        break;
                    case CHmiAction.OBJECT_ACTION_WIDTH: // 너비
                        CHmiAction.CActionWidth widthAction = (CHmiAction.CActionWidth) actions[aiIndex];
                        // Pixels = (tag value - viewMin) * oriWidth / (viewMax - viewMin). For
                        // example, value 50, oriWidth 200 and a range of 0..100 give 100 px.
                        // Direction 0 grows rightward from the left edge; any other value grows
                        // leftward from the right edge.
                        double width = (widthAction.GetActionTag().GetValueData()-widthAction.GetActionTag().GetViewMin()) *
                            oriWidth / (widthAction.GetActionTag().GetViewMax()-widthAction.GetActionTag().GetViewMin());
                        if(widthAction.GetDirection() == CHmiAction.HORIZON_LtoR)     outLineRect.right = outLineRect.left + (float)width;
                        else                                    outLineRect.left = outLineRect.right - (float)width;
                        break;
                    case CHmiAction.OBJECT_ACTION_HEIGHT: // 높이
                        CHmiAction.CActionHeight heightAction = (CHmiAction.CActionHeight) actions[aiIndex];
                        // Same scaling as the width action, using oriHeight. For example, value 25
                        // over 0..100 with oriHeight 80 gives 20 px. VERTICAL_BtoT keeps the
                        // bottom edge and raises the top; any other direction keeps the top and
                        // lowers the bottom.
                        double height = (heightAction.GetActionTag().GetValueData()-heightAction.GetActionTag().GetViewMin()) *
                                oriHeight / (heightAction.GetActionTag().GetViewMax()-heightAction.GetActionTag().GetViewMin());
                        if(heightAction.GetDirection() == CHmiAction.VERTICAL_BtoT)    outLineRect.top = outLineRect.bottom - (float)height;
                        else                                    outLineRect.bottom = outLineRect.top + (float)height;
                        break;
                    case CHmiAction.OBJECT_ACTION_H_MOVE: // 가로이동
                        CHmiAction.CActionHorizonMove horizonAction = (CHmiAction.CActionHorizonMove) actions[aiIndex];
                        // Offset = (value - viewMin) * moveDistance / (viewMax - viewMin), from the
                        // original x rather than the current left. The right edge is then reset
                        // from oriWidth, so a width action applied just before is replaced.
                        double hPixel = (horizonAction.GetActionTag().GetValueData()-horizonAction.GetActionTag().GetViewMin()) *
                                horizonAction.GetMoveDistance() / (horizonAction.GetActionTag().GetViewMax()-horizonAction.GetActionTag().GetViewMin());
                        if(horizonAction.GetDirection() == CHmiAction.HORIZON_LtoR)   outLineRect.left = (float)oriLocation.x + (float)hPixel;
                        else                                    outLineRect.left = (float)oriLocation.x - (float)hPixel;
                        outLineRect.right = outLineRect.left + oriWidth;
                        break;
                    case CHmiAction.OBJECT_ACTION_V_MOVE: // 세로이동
                        CHmiAction.CActionVirticalMove virticalAction = (CHmiAction.CActionVirticalMove) actions[aiIndex];
                        double vPixel = (virticalAction.GetActionTag().GetValueData()-virticalAction.GetActionTag().GetViewMin()) *
                                virticalAction.GetMoveDistance() / (virticalAction.GetActionTag().GetViewMax()-virticalAction.GetActionTag().GetViewMin());
                        // The offset is taken from the original y. VERTICAL_BtoT subtracts, so the
                        // object rises; any other direction moves it down. The bottom is then
                        // reset from oriHeight, which replaces any height change made earlier in
                        // this pass.
                        if(virticalAction.GetDirection() == CHmiAction.VERTICAL_BtoT)  outLineRect.top = (float)oriLocation.y - (float)vPixel;
                        else                                    outLineRect.top = (float)oriLocation.y + (float)vPixel;
                        outLineRect.bottom = outLineRect.top + oriHeight;
                        break;
                }
            }
            return true;
        }
        // 터치가 가능한 객체를 불러냄
        public CDrawObjcet TouchContain(int x, int y){
            // Strict comparisons, so a point exactly on an edge is a miss. The rectangle used is
            // the one left by the last draw, including any size or move actions.
            if(!IsVisibleState)    return null;
            if(outLineRect.left < x && x < outLineRect.right)
                if(outLineRect.top < y && y < outLineRect.bottom)
                    return this;
            return null;
        }
    }

    // 객체 그룹
    public class CObjectGroup extends CDrawObjcet{

        /**
         * Children in draw order. Later entries paint over earlier ones, which is why touch
         * scanning walks the list backwards.
         */
        private ArrayList<CDrawObjcet> subObjects;

        public CObjectGroup(){
            super();
            SetType(ShapeType.Group);
            subObjects = new ArrayList<CDrawObjcet>();
        }

        public ArrayList<CDrawObjcet> GetObjects(){return subObjects;}
        public void SetObjects(ArrayList<CDrawObjcet> subObjects){this.subObjects = subObjects;}
        public void AddSubObject(CDrawObjcet addObject){
            subObjects.add(addObject);
        }

        // 액션을 검사 - 그룹 자신 또는 하위 객체 중 하나라도 액션이 있으면 true
        public boolean IsAction(){
            // Recursive, so any enabled action at any depth below the group makes the whole group
            // report true.
            if(super.IsAction()) return true;
            for(CDrawObjcet object : subObjects)
                if(object.IsAction()) return true;
            return false;
        }

        // 그룹 자신의 액션을 수행한 후 각 하위 오브젝트를 그린다
        public boolean DrawObject(Canvas canvas){
            // The group's own actions run on its rectangle first; a failed visibility condition
            // hides every child. Each child's return value is ignored, so a hidden child does not
            // stop its siblings from drawing.
            if( !super.DrawObject(canvas)) return false;
            for(CDrawObjcet object : subObjects)
            {
                object.DrawObject(canvas);
            }
            return true;
        }

        // 터치할 수 있는 객체를 구분하기 위해 하위 리스트를 뒤에서부터 재귀형태로 확인 및 호출
        // 터치 컨트롤이 없는 하위 객체는 건너뜀
        public CDrawObjcet TouchContain(int x, int y){

            if(!IsVisibleState)    return null;
            // A hit on the group's own rectangle returns the group only when the group has a touch
            // action of its own; otherwise the children get the chance first.
            if(super.TouchContain(x,y) == this){
                // 부모의 그룹 자체에 터치 컨트롤을 가지고 있을 때
                if(HasTouchAction())
                    return this;
            }
            // 뎁스 내려간 객체 하나하나 스캔하기
            for(int i=subObjects.size()-1;i>=0;i--) {
                // Scans from the topmost child down. A nested group answers through this same
                // override.
                CDrawObjcet targetObj = subObjects.get(i).TouchContain(x, y);
                if(targetObj == null) continue;
                // 아무런 조작이 들어있지 않는 일반 오브젝트는 건너뜀
                if(!(targetObj.HasTouchAction()) && targetObj.GetType() != ShapeType.Value) continue;
                return targetObj;
            }
            // When no child qualifies, a hit inside the group's rectangle still returns the group
            // even without a touch action. A parent group then skips it by the check above.
            return super.TouchContain(x, y);
        }
    }

    // 도형 정의
    public class CStriaght extends CDrawObjcet{

        /**
         * oriPoint values become offsets from the rectangle's top-left after SetDefaultLocation
         * runs, and drawPoint holds the absolute end points computed on the last draw.
         */
        private Point oriPoint1, oriPoint2;
        // 실제로 그려지는 좌표
        private Point drawPoint1, drawPoint2;

        public CStriaght(){
            super();
            SetType(ShapeType.Straight);
            oriPoint1 = new Point();
            oriPoint2 = new Point();
            oriPoint1.x = 0;            oriPoint1.y = 0;
            oriPoint2.x = 0;            oriPoint2.y = 0;
            drawPoint1 = new Point(oriPoint1);
            drawPoint2 = new Point(oriPoint2);
        }
        /**
         * Both the original and the drawn point take the absolute coordinate, so the line can be
         * hit-tested before its first draw.
         */
        public void SetDefaultPoint1(Point point){oriPoint1.x = drawPoint1.x = point.x; oriPoint1.y = drawPoint1.y = point.y;}
        public void SetDefaultPoint2(Point point){oriPoint2.x = drawPoint2.x = point.x; oriPoint2.y = drawPoint2.y = point.y;}
        @Override
        public void SetDefaultLocation(int x, int y) {
            // The points must already be set, because this converts them from absolute to
            // relative. For example, a point at (120,40) with a location of (100,30) becomes the
            // offset (20,10).
            super.SetDefaultLocation(x, y);
            oriPoint1.x -= x;            oriPoint1.y -= y;
            oriPoint2.x -= x;            oriPoint2.y -= y;
        }

        public boolean DrawObject(Canvas canvas){

            if( !super.DrawObject(canvas)) return false;

            // Re-adding the rectangle's current left and top each draw lets the move actions shift
            // the whole line.
            drawPoint1.x = oriPoint1.x + GetLeft();
            drawPoint1.y = oriPoint1.y + GetTop();
            drawPoint2.x = oriPoint2.x + GetLeft();
            drawPoint2.y = oriPoint2.y + GetTop();
            // 기본적으로 Inside가 아닌 Out으로 그려줌
            canvas.drawLine(drawPoint1.x, drawPoint1.y, drawPoint2.x, drawPoint2.y, GetOutLinePaint());
            return true;
        }
        public CDrawObjcet TouchContain(int x, int y){

            if(!IsVisibleState)    return null;

            // 선에 대한 조작을 위해서는 선의 너비에 4 픽셀정도 한번 더 둘러싸야함
            int BOUND = GetLineWidth() / 2 + 4;
            // BOUND is half the stroke plus 4 px; a line width of 6 gives 7. The min and max
            // values describe the segment's box from the points of the last draw.
            int minX = Math.min(drawPoint1.x, drawPoint2.x);
            int minY = Math.min(drawPoint1.y, drawPoint2.y);
            int maxX = Math.max(drawPoint1.x, drawPoint2.x);
            int maxY = Math.max(drawPoint1.y, drawPoint2.y);
            // 수평/수직선에서 터치 포인트가 두 끝점을 넘었을 때
            if(drawPoint1.y == drawPoint2.y && (x < minX || maxX < x)) return null;
            if(drawPoint1.x == drawPoint2.x && (y < minY || maxY < y)) return null;
            // 터치 지점이 선의 범위에서 BOUND 이내이고 선과의 거리가 BOUND보다 작을 때
            if( BOUND >= x - maxX && BOUND >= minX - x && BOUND >= y - maxY && BOUND >= minY - y){
                // The distance from DataConverter.GetLengthLineToPoint is truncated to an int, so
                // it must be at most BOUND-1 after truncation to count as a hit.
                if( (int)DataConverter.GetLengthLineToPoint(drawPoint1, drawPoint2, new Point(x,y)) < BOUND)
                    return this;
            }
            return null;
        }
    }
    /**
     * Also the parent of CChord, which relies on the type check in this DrawObject to skip the
     * full ellipse.
     */
    public class CCircle extends CDrawObjcet{

        public CCircle(){
            super();
            SetType(ShapeType.Circle);
        }

        public boolean DrawObject(Canvas canvas){
            if( !super.DrawObject(canvas)) return false;
            // Chord는 자체적으로 그림
            if(GetType().toString().equals("Chord")) return true;
            // Fill first, then outline, so the stroke stays on top; the other closed shapes keep
            // the same order.
            canvas.drawOval(GetOutLineRect(), GetInsidePaint());
            canvas.drawOval(GetOutLineRect(), GetOutLinePaint());
            return true;
        }
    }
    public class CChord extends CCircle{

        /**
         * Angles are in degrees, as Canvas.drawArc expects. sweepAngle is always kept in 0..359 by
         * SetAngle.
         */
        private float startAngle, endAngle, sweepAngle;

        public CChord(){
            super();
            SetType(ShapeType.Chord);
            startAngle = endAngle = 0;
        }
        /**
         * A negative difference wraps by 360. For example, start 300 and end 60 give -240, which
         * becomes a sweep of 120.
         */
        public void SetAngle(int sAngle, int eAngle){
            startAngle = sAngle;
            endAngle = eAngle;
            sweepAngle = endAngle - startAngle;
            if(sweepAngle < 0) sweepAngle = 360 + sweepAngle;
        }
        /**
         * Returns the point where a ray from the ellipse centre at the given angle in degrees
         * meets the ellipse bounded by the rectangle. The tangent is taken against the longer
         * axis.
         */
        private Point GetCrossPoint(double angle){
            Point crossPoint = new Point();
            double relativeDistance, crossValue;
            double w = GetOutLineRect().width();
            double h = GetOutLineRect().height();

            if(w > h){
                double w2 = w / 2;
                double h2 = h / 2;

                // Wide case example: w 200, h 100, angle 0 gives tan 0, relativeDistance
                // sqrt(100²·50²/50²) = 100 and crossValue 0. Since 0 is not in (90,270], x =
                // left+200 and y = top+50.
                double tanValue = Math.tan(angle / 180 * Math.PI);
                relativeDistance = Math.sqrt(w2*w2*h2*h2 / (h2*h2 + w2*w2*tanValue*tanValue));
                crossValue = tanValue * relativeDistance;

                if(90 < angle && angle <= 270){
                    crossPoint.x = (int)(-relativeDistance + w2) + GetLeft();
                    crossPoint.y = (int)(-crossValue + h2) + GetTop();
                }
                else{
                    crossPoint.x = (int)(relativeDistance + w2) + GetLeft();
                    crossPoint.y = (int)(crossValue + h2) + GetTop();
                }
            }
            else{
                double h2 = h / 2;
                double w2 = w / 2;

                // The tall case measures the tangent from the vertical axis. For example, w 100, h
                // 200, angle 90 gives tan 0 and relativeDistance 100, so x = left+50 and y =
                // top+200.
                double tanValue = Math.tan((90 - angle) / 180 * Math.PI);
                relativeDistance = Math.sqrt(h2*h2*w2*w2 / (w2*w2 + h2*h2*tanValue*tanValue));
                crossValue = tanValue * relativeDistance;

                if(0 <= angle && angle <= 180){
                    crossPoint.x = (int)(crossValue + w2) + GetLeft();
                    crossPoint.y = (int)(relativeDistance + h2) + GetTop();
                }
                else{
                    crossPoint.x = (int)(-crossValue + w2) + GetLeft();
                    crossPoint.y = (int)(-relativeDistance + h2) + GetTop();
                }
            }
            return crossPoint;
        }

        public boolean DrawObject(Canvas canvas){
            if( !super.DrawObject(canvas)) return false; // - 일반 CCircle
            // useCenter false joins the arc's ends straight across, so the fill covers a chord
            // segment rather than a pie slice.
            canvas.drawArc(GetOutLineRect(), startAngle, sweepAngle, false, GetInsidePaint());
            canvas.drawArc(GetOutLineRect(), startAngle, sweepAngle, false, GetOutLinePaint());
            return true;
        }
    }

    public class CRectanble extends CDrawObjcet{

        public CRectanble(){
            super();
            SetType(ShapeType.Rectangle);
        }

        public boolean DrawObject(Canvas canvas){
            if( !super.DrawObject(canvas)) return false;
            canvas.drawRect(GetOutLineRect(), GetInsidePaint());
            canvas.drawRect(GetOutLineRect(), GetOutLinePaint());
            return true;
        }
    }
    public class CR_Rectanble extends CDrawObjcet{

        /**
         * Used as both the x and y corner radius, so the corners are circular.
         */
        private int roundSize;

        public CR_Rectanble(){
            super();
            SetType(ShapeType.R_Rectangle);
            roundSize = 0;
        }

        public int GetRoundSize(){return roundSize;}
        public void SetRoundSize(int roundSize){this.roundSize = roundSize;}

        public boolean DrawObject(Canvas canvas){
            if( !super.DrawObject(canvas)) return false;
            canvas.drawRoundRect(GetOutLineRect(), roundSize, roundSize, GetInsidePaint());
            canvas.drawRoundRect(GetOutLineRect(), roundSize, roundSize, GetOutLinePaint());
            return true;
        }
    }

    public class CPolygon extends CDrawObjcet{
        // 해당 Rect 좌표에서 좌상단을 기준으로 하여 Point 클래스값의 갖게 함
        private ArrayList<Point> points;
        /**
         * Rebuilt on every draw from the points and the current rectangle.
         */
        Path path;

        public CPolygon(){
            super();
            SetType(ShapeType.Polygon);
            points = new ArrayList<Point>();
            path = new Path();
        }

        public ArrayList<Point> GetPoints(){ return points; }
        public void AddPoint(Point point){
            points.add(point);
        }
        /**
         * points.get(0) needs at least one point; an empty list throws IndexOutOfBoundsException
         * here.
         */
        public void SetPolygonPath(){
            // 시작하면서 이동
            path.reset();
            path.moveTo(GetOutLineRect().left + points.get(0).x, GetOutLineRect().top + points.get(0).y);
            for(int i=1;i<points.size();i++)
                path.lineTo(GetOutLineRect().left + points.get(i).x, GetOutLineRect().top + points.get(i).y);
            // 닫음
            path.close();
        }

        public boolean DrawObject(Canvas canvas){
            if( !super.DrawObject(canvas)) return false;
            // Rebuilding before drawing makes the move actions, which shift the rectangle, carry
            // the polygon with it.
            SetPolygonPath();
            canvas.drawPath(path, GetInsidePaint());
            canvas.drawPath(path, GetOutLinePaint());
            return true;
        }
    }

    public class CText extends CDrawObjcet{

        /**
         * Can be replaced by the text action in CText.DrawObject or by the formatted value in
         * CValue.DrawObject.
         */
        protected String textString;
        private int textSize;
        private TextAlignment alignment;
        private boolean bold, underLine, italic;
        /**
         * Baseline origin for drawText, recomputed by SetTextStartPoint before each draw.
         */
        float startX, startY;

        public CText(){
            super();
            SetType(ShapeType.Text);
            SetTextString("");
        }

        public int GetTextSize(){return textSize;}
        /**
         * The paint gets the stored size scaled by 1.3; for example, size 10 draws at 13 px.
         * GetTextSize still returns 10.
         */
        public void SetTextSize(int textSize){
            GetTextPaint().setTextSize(textSize * 1.3f);
            this.textSize = textSize;
        }
        public TextAlignment GetAlignment(){return alignment;}
        public void SetAlignment(TextAlignment alignment){
            this.alignment = alignment;
            if(this.alignment == TextAlignment.Left)
                GetTextPaint().setTextAlign(Paint.Align.LEFT);
            else if(this.alignment == TextAlignment.Center)
                GetTextPaint().setTextAlign(Paint.Align.CENTER);
            else if(this.alignment == TextAlignment.Right)
                GetTextPaint().setTextAlign(Paint.Align.RIGHT);
        }
        public boolean isBold(){return bold;}
        public boolean isUnderLine(){return underLine;}
        public boolean isItalic(){return italic;}
        public String GetTextString(){return textString;}
        public void SetTextString(String textString){this.textString = textString;}

        /**
         * Each flag is turned on only by the string "1", and nothing here turns a flag off again.
         * Bold and italic together pick BOLD_ITALIC before the single styles are tried.
         */
        public void SetTextStyle(String bold, String underLine, String italic){
            if(bold.equals("1")) this.bold = true;
            if(underLine.equals("1")) this.underLine = true;
            if(italic.equals("1")) this.italic = true;
            // 밑줄/굵게/기울임 적용
            if(this.underLine)  GetTextPaint().setUnderlineText(true);
            if(this.bold && this.italic)
                GetTextPaint().setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
            else{
                if(this.bold)       GetTextPaint().setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                else if(this.italic)     GetTextPaint().setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
            }
        }
        /**
         * ascent is negative, so subtracting descent+ascent centres the glyphs vertically. For
         * example, top 0, height 40, ascent -20 and descent 5 give a baseline of (40+15)/2 = 27.5.
         * Left and right alignment keep 2 px from the edge.
         */
        public void SetTextStartPoint(){
            startY = GetOutLineRect().top +
                    (GetOutLineRect().height() - (GetTextPaint().descent() + GetTextPaint().ascent())) / 2;
            // When no alignment was ever set, none of these branches runs and startX keeps its
            // previous value.
            if(alignment == TextAlignment.Left) startX = GetOutLineRect().left + 2;
            else if(alignment == TextAlignment.Center)  startX = GetOutLineRect().left + GetOutLineRect().width() / 2;
            else if(alignment == TextAlignment.Right)   startX = GetOutLineRect().right - 2;
        }
        public boolean DrawObject(Canvas canvas){
            if( !super.DrawObject(canvas)) return false;
            // Value 타입은 부모의 액션만 수행하고 그리기는 CValue에서 처리함
            if(GetType().toString().equals("Value"))  return true;

            // 텍스트 액션 실행
            if(GetAction(CHmiAction.OBJECT_ACTION_TEXT) != null && GetAction(CHmiAction.OBJECT_ACTION_TEXT).IsEnable()){
                // The first of the eight matching conditions replaces textString. With no match,
                // the last text stays, since nothing restores the original.
                CHmiAction.CActionText action = (CHmiAction.CActionText) GetAction(CHmiAction.OBJECT_ACTION_TEXT);
                for(int i=0;i<8;i++){
                    CHmiAction.CActionCondition condition = action.GetConditions(i);
                    if(CHmiAction.CompareActionCondition(action.GetActionTag(), condition)){
                        textString = condition.GetStringText();
                        break;
                    }
                }
            }

            // Recomputed after the actions because they may have moved or resized the rectangle.
            SetTextStartPoint();
            if(!IsTransparent()){
                canvas.drawRect(GetOutLineRect(), GetInsidePaint());
                canvas.drawRect(GetOutLineRect(), GetOutLinePaint());
            }
            canvas.drawText(textString, startX, startY, GetTextPaint());
            return true;
        }
    }

    public class CValue extends CText{

        /**
         * Appended after a single space only when the value action asks to show the unit.
         */
        private String unit;

        public CValue(){
            super();
            SetType(ShapeType.Value);
            unit = "";
        }

        public String GetUnit(){return unit;}
        public void SetUnit(String unit){this.unit = unit;}

        public boolean DrawObject(Canvas canvas){
            // The super call runs the base actions through CText, which returns early for the
            // Value type. A Value therefore never applies the text action.
            if( !super.DrawObject(canvas)) return false;
            // 태그 값에 소수점과 단위까지 적용시키는 작업 수행
            if(GetAction(CHmiAction.OBJECT_ACTION_VALUE) != null && GetAction(CHmiAction.OBJECT_ACTION_VALUE).IsEnable()){
                CHmiAction.CActionValue action = (CHmiAction.CActionValue) GetAction(CHmiAction.OBJECT_ACTION_VALUE);
                // The decimal count builds the format, and the comma adds grouping. For example,
                // two decimals and 1234.5 give "1,234.50"; the grouping and decimal marks follow
                // the default locale.
                String pFormatString = "%,." + action.GetDecimalPoint() + "f";
                String sValue = String.format(pFormatString, action.GetActionTag().GetValueData());
                if(action.IsShowUnit()) sValue = sValue + " " + unit;
                SetTextString(sValue);
            }
            // 자신 텍스트 그리기
            SetTextStartPoint();
            // Same frame-and-text drawing as CText, but the string comes from the formatted value
            // or from SetTextString.
            if(!IsTransparent()){
                canvas.drawRect(GetOutLineRect(), GetInsidePaint());
                canvas.drawRect(GetOutLineRect(), GetOutLinePaint());
            }
            canvas.drawText(GetTextString(), startX, startY, GetTextPaint());
            return true;
        }
    }

    public class CImage extends CDrawObjcet{
        /**
         * Mutable ARGB_8888 copy after SetImageName, or the 50×50 placeholder. SetTransparent
         * needs it non-null.
         */
        private Bitmap image;
        private String imageName;

        public CImage(){
            super();
            SetType(ShapeType.Image);
            imageName = "";
        }

        public String GetImageName(){return imageName;}
        public void SetImageName(String name){
            imageName = name;
            // The name is used as a file path. The decoded bitmap is copied as mutable ARGB_8888
            // so that SetTransparent can call setPixel on it.
            image = BitmapFactory.decodeFile(imageName);
            if(image != null)
                image = image.copy(Bitmap.Config.ARGB_8888, true);
            // 이미지 로딩에 성공한 경우
            if(image != null) return;

            // 로딩이 실패된 케이스에서 디폴트 이미지를 넣어줌
            int w = 50;
            int h = 50;
            // Fallback when decoding fails: a 50×50 red square with both diagonals drawn.
            image = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(image);
            Paint basicP = new Paint();
            basicP.setColor(Color.RED);
            basicP.setStrokeWidth(5);
            basicP.setStyle(Style.STROKE);
            canvas.drawRect(new Rect(0,0,w,h), basicP);
            canvas.drawLine(0,0,w,h,basicP);
            canvas.drawLine(w,0,0,h,basicP);
        }

        public void SetTransparent(boolean isT){
            // The image must already be loaded through SetImageName, and the inside colour set,
            // because both are read here.
            super.SetTransparent(isT);
            if(isT){
                image.setHasAlpha(true);
                for(int x = 0; x < image.getWidth(); x++){
                    for(int y = 0; y< image.getHeight(); y++){
                        // Masking drops alpha, which also discards the zero alpha the super call
                        // just gave the fill paint. The compare is on the 24-bit RGB value as an
                        // integer, so the red byte dominates.
                        int originColor = image.getPixel(x, y) & 0x00FFFFFF;
                        int backColor = GetInsideColor() & 0x00FFFFFF;
                        // 이미지 투명 조건
                        if(backColor <= originColor)
                            image.setPixel(x,y,0);
                    }
                }
            }
        }

        public boolean DrawObject(Canvas canvas){
            if( !super.DrawObject(canvas)) return false;
            // The whole bitmap is scaled into the current rectangle with bitmap filtering, so size
            // and move actions stretch or shift it.
            canvas.drawBitmap(image, null, GetOutLineRect(), new Paint(Paint.FILTER_BITMAP_FLAG));
            return true;
        }
    }

    // 도형 타입에 맞는 객체를 생성한다
    public CDrawObjcet GetNewObject(ShapeType type){
        CDrawObjcet newObject = null;
        // Switches on the numeric code rather than the constant, so None and any code without a
        // case return null.
        switch (type.GetValue()){
            case 1: // 그룹 - 다른 형태의 객체를 관리하여 Vector or arrayList로 사용 가능
                newObject = new CObjectGroup();
                break;
            case 2: // 직선
                newObject = new CStriaght();
                break;
            case 3: // 원
                newObject = new CCircle();
                break;
            case 4: // 호
                newObject = new CChord();
                break;
            case 5: // 사각형
                newObject = new CRectanble();
                break;
            case 6: // 모서리가 둥근 사각형
                newObject = new CR_Rectanble();
                break;
            case 7: // 다각형
                newObject = new CPolygon();
                break;
            case 8: // 텍스트만 출력될 수 있도록 함
                newObject = new CText();
                break;
            case 9: // Hmi 값
                newObject = new CValue();
                break;
            case 10: // 이미지
                newObject = new CImage();
                break;
            default:
                break;
        }
        return newObject;
    }
}
