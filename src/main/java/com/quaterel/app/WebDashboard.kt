/*
 * Turns the stored session history into one self-contained HTML report. make reads every non-test
 * session from SessionStore and flattens each into a small map of short keys. It wraps those maps
 * in a payload with the export time and the unit setting, serializes it with Json and splices it
 * into the template's data block. The embedded script parses that block on load, derives best and
 * average laps, and redraws tiles, charts and tables whenever a filter, header or row changes. The
 * short keys written here are the exact property names the script reads, so renaming one on either
 * side silently drops that value from the page.
 */
package com.quaterel.app

import android.content.Context
import com.quaterel.core.AppLog
import com.quaterel.core.Json
import com.quaterel.core.SessionStore
import com.quaterel.core.Units
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Builds one standalone HTML file with the whole ride history inside, plus
 * the charts and the table drawn right on the page by the script it carries.
 * Nothing on the page connects to the internet, and there are no GPS tracks
 * in the ride list.
 */
object WebDashboard {

    /**
     * Rounds to two decimals for the payload, so 12.345 becomes Math.round(1234.5) = 1235, then
     * 12.35. NaN and infinite inputs become 0.0 instead of reaching the rounding, which would give
     * 0 for NaN and a clamped Long for infinity.
     */
    private fun r2(v: Double) = if (v.isFinite()) Math.round(v * 100) / 100.0 else 0.0

    /**
     * Returns the written file. includeNames decides whether session and track names are put into
     * the page; with it false, each row is labelled 'Ride' or 'Session' and the track filter only
     * offers 'All tracks'. It does file I/O directly, so a call on the main thread blocks it.
     */
    fun make(context: Context, includeNames: Boolean): File {
        val rides = ArrayList<Map<String, Any>>()
        // Test sessions are left out before sorting by start time ascending, so index i in the
        // script, which row selection uses, follows chronological order; the table re-sorts for
        // display anyway.
        for (s in SessionStore.list().filterNot { it.test }.sortedBy { it.startMs }) {
            // Moving time is preferred; a session whose movingSeconds is 0.0 or negative falls
            // back to its full duration, e.g. moving 0.0 and duration 1800.7 gives secs 1800 after
            // the toInt truncation below.
            val secs = if (s.movingSeconds > 0.0) s.movingSeconds else s.durationSeconds
            // linkedMapOf keeps keys in insertion order, and the Any value type lets Long, Double,
            // Int, Boolean, list and String values share one map.
            rides.add(linkedMapOf<String, Any>().apply {
                // Whole seconds by integer division, e.g. 12345 ms gives 12; the script multiplies
                // by 1000 again for Date, so sub-second precision is lost.
                put("t", s.startMs / 1000)
                // Every lap time goes in, dropped ones included, rounded by r2. The script removes
                // dropped indices before taking the best, then trims warm-up laps before
                // averaging: with at least three laps it counts leading laps, up to three, slower
                // than 1.07 times the median, stopping at the first that isn't, and always leaves
                // two. For 80, 70, 69, 71 the median is 71 and only 80 exceeds 75.97, so best is
                // 69 and the average uses 70, 69, 71 to give 70.
                put("laps", s.laps.map { r2(it.seconds) })
                put("top", r2(s.maxKmh))
                put("jumps", s.jumps)
                put("air", r2(s.longestAirSec))
                // The detail panel shows peak force with one decimal, and '--' when it is 0.
                put("g", r2(s.peakG))
                // A NaN or infinite distance is written as 0 rather than passed to toInt, which
                // would turn NaN into 0 and infinity into Int.MAX_VALUE; secs below follows the
                // same rule.
                put("dist", if (s.distanceM.isFinite()) s.distanceM.toInt() else 0)
                put("secs", if (secs.isFinite()) secs.toInt() else 0)
                // For ride-mode sessions the script sets no best or average and a lap count of 0,
                // and the table shows '--' in their laps column.
                put("ride", s.isRide)
                // These are indices into laps, not lap numbers: index 0 is 'Lap 1' on the page.
                // The key is omitted when the list is empty, and the script reads a missing list
                // as no dropped laps. Dropped laps still get a bar in the detail view, drawn
                // crossed out and never marked best.
                val drop = s.laps.indices.filter { s.laps[it].dropped }
                if (drop.isNotEmpty()) put("drop", drop)
                // Flagged laps only get the 'looked short' tag in the detail view; unlike dropped
                // ones, they still count toward best and average.
                val short = s.laps.indices.filter { s.laps[it].flagged }
                if (short.isNotEmpty()) put("short", short)
                // Both name keys are written only when includeNames is set and the value is
                // non-empty. The script builds the label from name, then track, then a default,
                // and searches the two lowercased together.
                if (includeNames && !s.trackName.isNullOrEmpty()) put("track", s.trackName!!)
                if (includeNames && s.name.isNotEmpty()) put("name", s.name)
                // Written only when true; the script puts a star before the label when the key is
                // present.
                if (s.starred) put("star", true)
                // Temperature is rounded to whole degrees Celsius and skipped when weather is
                // missing or its value isn't finite. The detail panel always shows it in °C, even
                // in mph mode.
                s.weather?.let { w ->
                    if (w.tempC.isFinite()) put("temp", Math.round(w.tempC).toInt())
                }
                // Only a positive, finite ascent is written, rounded to whole metres; in mph mode
                // the script multiplies it by 3.28084 to show feet.
                if (s.ascentM.isFinite() && s.ascentM > 0) put("up", Math.round(s.ascentM).toInt())
            })
        }

        // made is whole seconds, like t. mph is read once here, so the page keeps the unit setting
        // in force at export time. Speeds, distances and climb on the page are converted from the
        // stored km/h and metres, but the CSV download always stays in km/h and metres.
        val payload = linkedMapOf(
            "made" to System.currentTimeMillis() / 1000,
            "app" to "beta 9.8",
            "mph" to Units.useMph,
            "rides" to rides
        )
        // Keep the payload from closing our own <script> tag.
        val data = Json.write(payload).replace("</", "<\\/")
        // The Json.write output goes raw inside the application/json script block, which the page
        // reads with JSON.parse on its textContent; the template holds the placeholder exactly
        // once.
        val html = template.replace("__DATA__", data)

        // Locale.US keeps the digits ASCII whatever the device language, and the date uses the
        // device's default time zone. Two exports on the same day share a name, and writeText
        // below replaces the earlier file.
        val stamp = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // mkdirs returns false when the folder already exists. Its result isn't checked, so a real
        // failure only surfaces as an exception from writeText.
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        val file = File(dir, "QuateRel dashboard $stamp.html")
        // Kotlin's writeText encodes UTF-8 by default, which matches the page's meta charset, so
        // non-ASCII names render correctly.
        file.writeText(html)
        // Logs only the ride count, never names or tracks.
        AppLog.log("dashboard", "Made the laptop dashboard with ${rides.size} rides.")
        return file
    }

    /**
     * The page script runs once on load: it parses the data block, derives per-ride values, fills
     * the year and track filters, then render() redraws everything from filtered(). Changing a
     * filter clears the selected row. Clicking the active column reverses its sort; a new column
     * starts ascending for name, best and average and descending otherwise, with missing values
     * last. Month bars cover at most the 18 months ending at the latest ride, keyed as
     * year*12+month. Times show as minutes:seconds, so 83.456 becomes 1:23.46. trimIndent only
     * strips the blank first and last lines here.
     */
    private val template = """
<!doctype html>
<html lang="en">
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1">
<title>QuateRel dashboard</title>
<style>
:root{--bg:#0b0d14;--card:#151826;--card2:#1b1f31;--line:#272c42;--txt:#eef0f7;--dim:#8d93ab;--acc:#ff8a1f;--good:#40d980;--bad:#ff5c5c}
*{box-sizing:border-box}
body{margin:0;background:var(--bg);color:var(--txt);font:15px/1.4 -apple-system,BlinkMacSystemFont,"Segoe UI",Roboto,Helvetica,Arial,sans-serif}
header{padding:22px 24px 6px;display:flex;flex-wrap:wrap;align-items:baseline;gap:6px 16px}
header h1{margin:0;font-size:26px;letter-spacing:.5px}
header h1 span{color:var(--acc)}
header p{margin:0;color:var(--dim);font-size:13px}
main{padding:12px 24px 40px;max-width:1280px;margin:0 auto}
.tiles{display:grid;grid-template-columns:repeat(auto-fit,minmax(150px,1fr));gap:12px;margin:10px 0 16px}
.tile{background:var(--card);border:1px solid var(--line);border-radius:14px;padding:14px 16px}
.tile b{display:block;font-size:24px;font-variant-numeric:tabular-nums}
.tile small{color:var(--dim);font-size:11px;letter-spacing:1.2px;text-transform:uppercase}
.filters{display:flex;flex-wrap:wrap;gap:10px;margin-bottom:16px}
select,input{background:var(--card);color:var(--txt);border:1px solid var(--line);border-radius:10px;padding:9px 12px;font:inherit}
input{min-width:200px}
.grid{display:grid;grid-template-columns:repeat(auto-fit,minmax(380px,1fr));gap:14px;margin-bottom:14px}
.card{background:var(--card);border:1px solid var(--line);border-radius:16px;padding:16px 18px;margin-bottom:14px}
.grid .card{margin-bottom:0}
.card h2{margin:0 0 10px;font-size:13px;letter-spacing:1.4px;text-transform:uppercase;color:var(--dim)}
table{width:100%;border-collapse:collapse;font-variant-numeric:tabular-nums}
th,td{text-align:left;padding:8px 10px;border-bottom:1px solid var(--line);white-space:nowrap}
th{color:var(--dim);font-weight:600;font-size:12px;letter-spacing:.8px;text-transform:uppercase;cursor:pointer;user-select:none}
th.on{color:var(--acc)}
tbody tr{cursor:pointer}
tbody tr:hover{background:var(--card2)}
tr.sel{background:var(--card2)}
td.num{text-align:right}th.num{text-align:right}
.scroll{overflow-x:auto}
.good{color:var(--good)}.dim{color:var(--dim)}.acc{color:var(--acc)}
svg{width:100%;height:auto;display:block}
svg text{fill:var(--dim);font-size:17px}
.empty{color:var(--dim);padding:24px 0;text-align:center}
.lap{display:flex;align-items:center;gap:10px;margin:5px 0;font-variant-numeric:tabular-nums}
.lap .n{width:56px;color:var(--dim);font-size:12px}
.lap .t{width:84px}
.lap .bar{height:12px;border-radius:6px;background:var(--acc);opacity:.85}
.lap.best .bar{background:var(--good);opacity:1}
.lap.out .bar{background:#555;opacity:.5}
.lap.out .t{text-decoration:line-through;color:var(--dim)}
.lap .tag{font-size:11px;color:var(--dim)}
button{background:var(--acc);color:#111;border:0;border-radius:10px;padding:9px 16px;font:inherit;font-weight:700;cursor:pointer}
button.ghost{background:var(--card2);color:var(--txt);border:1px solid var(--line)}
.row{display:flex;gap:10px;flex-wrap:wrap;align-items:center;justify-content:space-between}
.kv{display:grid;grid-template-columns:repeat(auto-fit,minmax(130px,1fr));gap:10px;margin:6px 0 12px}
.kv div{background:var(--card2);border-radius:10px;padding:8px 12px}
.kv b{display:block;font-size:17px}.kv small{color:var(--dim);font-size:11px;text-transform:uppercase;letter-spacing:1px}
footer{color:var(--dim);font-size:12px;text-align:center;padding:10px 24px 30px}
@media (max-width:520px){.grid{grid-template-columns:1fr}header,main{padding-left:14px;padding-right:14px}}
</style>
</head>
<body>
<header>
<h1>DIRT<span>LAP</span> dashboard</h1>
<p id="sub"></p>
</header>
<main>
<section class="tiles" id="tiles"></section>
<section class="filters">
<select id="fYear"></select>
<select id="fTrack"></select>
<select id="fType"><option value="all">Laps and rides</option><option value="laps">Lap sessions</option><option value="ride">Ride mode</option></select>
<input id="fQ" type="search" placeholder="Search name or track">
</section>
<section class="grid">
<div class="card"><h2 id="h1">Best lap each ride</h2><div id="c1"></div></div>
<div class="card"><h2>Rides per month</h2><div id="c2"></div></div>
<div class="card"><h2>Distance per month</h2><div id="c3"></div></div>
<div class="card"><h2>Best lap on each track</h2><div class="scroll"><table id="pb"></table></div></div>
</section>
<section class="card">
<div class="row"><h2>Rides</h2><button class="ghost" id="csv">Download as CSV</button></div>
<div class="scroll"><table id="rides"></table></div>
</section>
<section class="card" id="detail" hidden></section>
</main>
<footer>Made on your phone by QuateRel. This page has no GPS positions in it and doesn't connect to anything. It all stays on this computer.</footer>
<script id="data" type="application/json">__DATA__</script>
<script>
(function(){
"use strict";
var D = JSON.parse(document.getElementById('data').textContent);
var MPH = !!D.mph;
function $(id){return document.getElementById(id);}
function esc(s){return String(s).replace(/[&<>"']/g,function(c){return {'&':'&amp;','<':'&lt;','>':'&gt;','"':'&quot;',"'":'&#39;'}[c];});}
function fmtT(t){if(t==null||!isFinite(t))return '--';var c=Math.round(t*100),m=Math.floor(c/6000),s=(c-m*6000)/100;return m+':'+(s<10?'0':'')+s.toFixed(2);}
function spd(k){return Math.round(MPH?k/1.609344:k)+(MPH?' mph':' km/h');}
function dist(m){return MPH?(m/1609.344).toFixed(1)+' mi':(m/1000).toFixed(1)+' km';}
function hm(s){var m=Math.round(s/60);return m>=60?Math.floor(m/60)+' h '+(m%60)+' min':m+' min';}
function dateS(t){return new Date(t*1000).toLocaleDateString(undefined,{day:'numeric',month:'short',year:'numeric'});}
function warm(laps){
  if(laps.length<3)return 0;
  var sorted=laps.slice().sort(function(a,b){return a-b;});
  var med=sorted[Math.floor(sorted.length/2)];
  var n=0;
  for(var i=0;i<3;i++){if(laps[i]>med*1.07)n++;else break;}
  return Math.min(n,laps.length-2);
}

// Work out the extra numbers for each ride
var rides=D.rides.map(function(r,i){
  var drop={},short={};
  (r.drop||[]).forEach(function(k){drop[k]=1;});
  (r.short||[]).forEach(function(k){short[k]=1;});
  var counted=[];
  (r.laps||[]).forEach(function(t,k){if(!drop[k])counted.push(t);});
  var clean=counted.slice(warm(counted));
  r.i=i;r.drop_=drop;r.short_=short;
  r.best=counted.length&&!r.ride?Math.min.apply(null,counted):null;
  r.avg=clean.length&&!r.ride?clean.reduce(function(a,b){return a+b;},0)/clean.length:null;
  r.nlaps=r.ride?0:counted.length;
  r.year=new Date(r.t*1000).getFullYear();
  r.label=r.name||r.track||(r.ride?'Ride':'Session');
  r.search=((r.name||'')+' '+(r.track||'')).toLowerCase();
  return r;
});
var years=[],tracks=[];
rides.forEach(function(r){if(years.indexOf(r.year)<0)years.push(r.year);if(r.track&&tracks.indexOf(r.track)<0)tracks.push(r.track);});
years.sort(function(a,b){return b-a;});tracks.sort();
$('fYear').innerHTML='<option value="all">All years</option>'+years.map(function(y){return '<option value="'+y+'">'+y+'</option>';}).join('');
$('fTrack').innerHTML='<option value="all">All tracks</option>'+tracks.map(function(t){return '<option value="'+esc(t)+'">'+esc(t)+'</option>';}).join('');
$('sub').textContent=rides.length+' rides, made '+dateS(D.made)+' from QuateRel '+(D.app||'');

var F={year:'all',track:'all',type:'all',q:''},S={key:'t',dir:-1},sel=-1;
function filtered(){
  return rides.filter(function(r){
    if(F.year!=='all'&&r.year!==+F.year)return false;
    if(F.track!=='all'&&r.track!==F.track)return false;
    if(F.type==='laps'&&r.ride)return false;
    if(F.type==='ride'&&!r.ride)return false;
    if(F.q&&r.search.indexOf(F.q)<0)return false;
    return true;
  });
}
function tiles(list){
  var laps=0,d=0,s=0,top=0,air=0;
  list.forEach(function(r){laps+=r.nlaps;d+=r.dist;s+=r.secs;top=Math.max(top,r.top);air=Math.max(air,r.air||0);});
  var t=[[list.length,'Rides'],[laps,'Laps'],[dist(d),'Distance'],[hm(s),'Time on the bike'],[top?spd(top):'--','Top speed'],[air?air.toFixed(2)+' s':'--','Longest air']];
  $('tiles').innerHTML=t.map(function(x){return '<div class="tile"><b>'+esc(x[0])+'</b><small>'+x[1]+'</small></div>';}).join('');
}
function lineChart(el,pts,fmtY){
  if(pts.length<2){el.innerHTML='<div class="empty">Ride at least twice to see the trend.</div>';return;}
  var W=640,H=250,L=84,R=16,T=16,B=36;
  var xs=pts.map(function(p){return p.x;}),ys=pts.map(function(p){return p.y;});
  var x0=Math.min.apply(null,xs),x1=Math.max.apply(null,xs),y0=Math.min.apply(null,ys),y1=Math.max.apply(null,ys);
  var pad=(y1-y0)*0.12||1;y0-=pad;y1+=pad;if(x1===x0)x1=x0+1;
  function X(v){return L+(v-x0)/(x1-x0)*(W-L-R);}
  function Y(v){return T+(1-(v-y0)/(y1-y0))*(H-T-B);}
  var s='<svg viewBox="0 0 '+W+' '+H+'">';
  for(var k=0;k<=3;k++){var v=y0+(y1-y0)*k/3,y=Y(v);s+='<line x1="'+L+'" x2="'+(W-R)+'" y1="'+y+'" y2="'+y+'" stroke="#272c42"/><text x="'+(L-8)+'" y="'+(y+4)+'" text-anchor="end">'+esc(fmtY(v))+'</text>';}
  s+='<text x="'+L+'" y="'+(H-10)+'">'+esc(dateS(x0))+'</text><text x="'+(W-R)+'" y="'+(H-10)+'" text-anchor="end">'+esc(dateS(x1))+'</text>';
  s+='<polyline fill="none" stroke="#ff8a1f" stroke-width="2.5" points="'+pts.map(function(p){return X(p.x).toFixed(1)+','+Y(p.y).toFixed(1);}).join(' ')+'"/>';
  var best=Math.min.apply(null,ys);
  pts.forEach(function(p){s+='<circle cx="'+X(p.x).toFixed(1)+'" cy="'+Y(p.y).toFixed(1)+'" r="'+(p.y===best?6:4)+'" fill="'+(p.y===best?'#40d980':'#ff8a1f')+'"><title>'+esc(dateS(p.x)+': '+fmtY(p.y))+'</title></circle>';});
  el.innerHTML=s+'</svg>';
}
function months(list){
  if(!list.length)return [];
  var min=Infinity,max=-Infinity;
  list.forEach(function(r){var d=new Date(r.t*1000),k=d.getFullYear()*12+d.getMonth();min=Math.min(min,k);max=Math.max(max,k);});
  min=Math.max(min,max-17);
  var out=[];
  for(var k=min;k<=max;k++)out.push({k:k,n:0,d:0,y:Math.floor(k/12),m:k%12});
  list.forEach(function(r){var d=new Date(r.t*1000),k=d.getFullYear()*12+d.getMonth();if(k>=min){var o=out[k-min];o.n++;o.d+=r.dist;}});
  return out;
}
var MN=['Jan','Feb','Mar','Apr','May','Jun','Jul','Aug','Sep','Oct','Nov','Dec'];
function barChart(el,list,val,fmt){
  var ms=months(list);
  if(!ms.length){el.innerHTML='<div class="empty">Nothing to show yet.</div>';return;}
  var W=640,H=230,L=70,R=8,T=16,B=38,max=Math.max.apply(null,ms.map(val))||1,bw=(W-L-R)/ms.length;
  var s='<svg viewBox="0 0 '+W+' '+H+'">';
  s+='<line x1="'+L+'" x2="'+(W-R)+'" y1="'+(H-B)+'" y2="'+(H-B)+'" stroke="#272c42"/><text x="'+(L-6)+'" y="'+(T+10)+'" text-anchor="end">'+esc(fmt(max))+'</text>';
  ms.forEach(function(m,i){
    var h=val(m)/max*(H-T-B),x=L+i*bw+bw*0.16;
    s+='<rect x="'+x.toFixed(1)+'" y="'+(H-B-h).toFixed(1)+'" width="'+(bw*0.68).toFixed(1)+'" height="'+h.toFixed(1)+'" rx="3" fill="#ff8a1f"><title>'+esc(MN[m.m]+' '+m.y+': '+fmt(val(m)))+'</title></rect>';
    if(ms.length<=12||i%2===0)s+='<text x="'+(x+bw*0.34).toFixed(1)+'" y="'+(H-12)+'" text-anchor="middle">'+MN[m.m]+'</text>';
  });
  el.innerHTML=s+'</svg>';
}
function pbTable(list){
  var by={};
  list.forEach(function(r){
    if(r.best==null)return;
    var k=r.track||'All laps';
    var o=by[k]||(by[k]={name:k,best:Infinity,t:0,n:0});
    o.n++;if(r.best<o.best){o.best=r.best;o.t=r.t;}
  });
  var arr=Object.keys(by).map(function(k){return by[k];}).sort(function(a,b){return b.n-a.n;});
  if(!arr.length){$('pb').innerHTML='<tbody><tr><td class="empty">No lap sessions here yet.</td></tr></tbody>';return;}
  $('pb').innerHTML='<thead><tr><th>Track</th><th class="num">Best lap</th><th>Set on</th><th class="num">Rides</th></tr></thead><tbody>'+arr.map(function(o){return '<tr><td>'+esc(o.name)+'</td><td class="num good">'+fmtT(o.best)+'</td><td class="dim">'+dateS(o.t)+'</td><td class="num">'+o.n+'</td></tr>';}).join('')+'</tbody>';
}
var COLS=[['t','Date'],['label','Name'],['nlaps','Laps',1],['best','Best',1],['avg','Average',1],['top','Top speed',1],['dist','Distance',1],['secs','Time',1],['jumps','Jumps',1]];
function val(r,k){var v=r[k];return v==null?-Infinity:v;}
function ridesTable(list){
  var l=list.slice().sort(function(a,b){
    var x=a[S.key],y=b[S.key];
    if(x==null&&y==null)return 0;
    if(x==null)return 1;
    if(y==null)return -1;
    if(typeof x==='string'){return S.dir*x.localeCompare(y);}
    return S.dir*(x-y);
  });
  var h='<thead><tr>'+COLS.map(function(c){return '<th class="'+(c[2]?'num ':'')+(S.key===c[0]?'on':'')+'" data-k="'+c[0]+'">'+c[1]+(S.key===c[0]?(S.dir>0?' \u25b2':' \u25bc'):'')+'</th>';}).join('')+'</tr></thead>';
  var b='<tbody>'+l.map(function(r){
    return '<tr data-i="'+r.i+'"'+(r.i===sel?' class="sel"':'')+'><td>'+dateS(r.t)+'</td><td>'+(r.star?'<span class="acc">\u2605</span> ':'')+esc(r.label)+(r.ride&&!r.name?' <span class="dim">(ride mode)</span>':'')+'</td><td class="num">'+(r.ride?'--':r.nlaps)+'</td><td class="num good">'+fmtT(r.best)+'</td><td class="num">'+fmtT(r.avg)+'</td><td class="num">'+(r.top?spd(r.top):'--')+'</td><td class="num">'+dist(r.dist)+'</td><td class="num">'+hm(r.secs)+'</td><td class="num">'+(r.jumps||0)+'</td></tr>';
  }).join('')+'</tbody>';
  $('rides').innerHTML=l.length?h+b:'<tbody><tr><td class="empty">No rides match.</td></tr></tbody>';
  Array.prototype.forEach.call($('rides').querySelectorAll('th'),function(th){th.onclick=function(){var k=th.getAttribute('data-k');if(S.key===k)S.dir=-S.dir;else{S.key=k;S.dir=(k==='label'||k==='best'||k==='avg')?1:-1;}render(true);};});
  Array.prototype.forEach.call($('rides').querySelectorAll('tbody tr[data-i]'),function(tr){tr.onclick=function(){sel=+tr.getAttribute('data-i');render(true);var d=$('detail');if(d.scrollIntoView)d.scrollIntoView({behavior:'smooth',block:'nearest'});};});
}
function detail(){
  var el=$('detail'),r=rides[sel];
  if(!r){el.hidden=true;return;}
  el.hidden=false;
  var kv=[['Date',dateS(r.t)],['Distance',dist(r.dist)],['Time',hm(r.secs)],['Top speed',r.top?spd(r.top):'--'],['Jumps',r.jumps||0],['Longest air',r.air?r.air.toFixed(2)+' s':'--'],['Peak force',r.g?r.g.toFixed(1)+' g':'--']];
  if(r.temp!=null)kv.push(['Temperature',r.temp+'\u00b0C']);
  if(r.up)kv.push(['Climb',Math.round(MPH?r.up*3.28084:r.up)+(MPH?' ft':' m')]);
  var s='<div class="row"><h2>'+esc(r.label)+'</h2><button class="ghost" id="close">Close</button></div><div class="kv">'+kv.map(function(x){return '<div><small>'+x[0]+'</small><b>'+esc(x[1])+'</b></div>';}).join('')+'</div>';
  if(r.laps.length){
    var max=Math.max.apply(null,r.laps),bestK=-1;
    r.laps.forEach(function(t,k){if(!r.drop_[k]&&(bestK<0||t<r.laps[bestK]))bestK=k;});
    s+=r.laps.map(function(t,k){
      var cls='lap'+(k===bestK?' best':'')+(r.drop_[k]?' out':'');
      var tag=r.drop_[k]?'thrown out':(r.short_[k]?'looked short':(k===bestK?'best':''));
      return '<div class="'+cls+'"><span class="n">Lap '+(k+1)+'</span><span class="t">'+fmtT(t)+'</span><span class="bar" style="width:'+Math.max(4,t/max*60).toFixed(1)+'%"></span><span class="tag">'+tag+'</span></div>';
    }).join('');
  }else{s+='<div class="empty">This was a ride with no laps.</div>';}
  el.innerHTML=s;
  $('close').onclick=function(){sel=-1;render(true);};
}
function csvOut(){
  var list=filtered();
  var rows=[['Date','Name','Track','Type','Laps','Best lap (s)','Average lap (s)','Top speed (km/h)','Distance (m)','Seconds','Jumps']];
  list.forEach(function(r){rows.push([new Date(r.t*1000).toISOString().slice(0,10),r.name||'',r.track||'',r.ride?'ride':'laps',r.nlaps,r.best==null?'':r.best.toFixed(2),r.avg==null?'':r.avg.toFixed(2),r.top,r.dist,r.secs,r.jumps||0]);});
  var text=rows.map(function(row){return row.map(function(c){c=String(c);return /[",\n]/.test(c)?'"'+c.replace(/"/g,'""')+'"':c;}).join(',');}).join('\n');
  var a=document.createElement('a');a.href=URL.createObjectURL(new Blob([text],{type:'text/csv'}));a.download='quaterel-rides.csv';document.body.appendChild(a);a.click();document.body.removeChild(a);
}
function render(keepFilters){
  var list=filtered();
  tiles(list);
  var pts=list.filter(function(r){return r.best!=null;}).map(function(r){return {x:r.t,y:r.best};}).sort(function(a,b){return a.x-b.x;});
  $('h1').textContent='Best lap each ride'+(F.track!=='all'?' - '+F.track:'');
  lineChart($('c1'),pts,fmtT);
  barChart($('c2'),list,function(m){return m.n;},function(v){return String(Math.round(v));});
  barChart($('c3'),list,function(m){return MPH?m.d/1609.344:m.d/1000;},function(v){return Math.round(v)+(MPH?' mi':' km');});
  pbTable(list);
  ridesTable(list);
  detail();
}
$('fYear').onchange=function(){F.year=this.value;sel=-1;render();};
$('fTrack').onchange=function(){F.track=this.value;sel=-1;render();};
$('fType').onchange=function(){F.type=this.value;sel=-1;render();};
$('fQ').oninput=function(){F.q=this.value.toLowerCase();sel=-1;render();};
$('csv').onclick=csvOut;
render();
})();
</script>
</body>
</html>
""".trimIndent() + "\n"
}
