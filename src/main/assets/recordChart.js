// Draws what the blood-pressure and glucose chart generators pass (file names as the pages load it):
// DrawChart(style, xLabels, lines, lineStyles, assistLines[, height, width]) for a line chart,
// DrawChart(style, dots, areas) for the distribution, SetValues(values) for the statistics table.
// A point is [x, y, 'colour'(, dotSize)], x being the day index into xLabels.
function chartCanvas(style) {
    var c = document.getElementById('chart');
    c.width = style.width > 0 ? style.width : 300;
    c.height = style.height > 0 ? style.height : 300;
    var g = c.getContext('2d');
    g.font = '10px sans-serif';
    return g;
}

function yRange(style, values) {
    var lo = style.valueMin !== undefined ? style.valueMin : 0, hi = style.valueMax || 0;
    values.forEach(function (v) { lo = Math.min(lo, v); hi = Math.max(hi, v); });
    return [lo, hi > lo ? hi : lo + 1];
}

function DrawChart(style, a, b, lineStyles, assist) {
    if (arguments.length === 3) { return drawDots(style, a, b); }
    var g = chartCanvas(style), left = 30, bottom = 20, top = style.topBorder || 10;
    var w = g.canvas.width - left - 10, h = g.canvas.height - top - bottom;
    var all = (assist || []).map(function (l) { return l.value; });
    b.forEach(function (line) { line.forEach(function (p) { all.push(p[1]); }); });
    var r = yRange(style, all), n = Math.max(a.length - 1, 1);
    var X = function (x) { return left + w * x / n; }, Y = function (y) { return top + h - h * (y - r[0]) / (r[1] - r[0]); };
    g.fillStyle = style.labelColor || '#808080';
    a.forEach(function (label, i) { if (label) { g.fillText(label, X(i) - 8, top + h + 14); } });
    for (var v = r[0]; v <= r[1]; v += style.axisYStep || 20) { g.fillText(v, 2, Y(v) + 3); }
    (assist || []).forEach(function (l) {
        g.strokeStyle = l.color; g.beginPath(); g.moveTo(left, Y(l.value)); g.lineTo(left + w, Y(l.value)); g.stroke();
        if (l.text) { g.fillStyle = l.color; g.fillText(l.text, left + 2, Y(l.value) - 2); }
    });
    b.forEach(function (line, k) {
        var s = lineStyles[k] || {};
        g.strokeStyle = g.fillStyle = s.color || '#000'; g.lineWidth = s.width || 1; g.beginPath();
        line.forEach(function (p, i) { if (i) { g.lineTo(X(p[0]), Y(p[1])); } else { g.moveTo(X(p[0]), Y(p[1])); } });
        g.stroke();
        line.forEach(function (p) { g.fillRect(X(p[0]) - 2, Y(p[1]) - 2, 4, 4); });
        g.fillText(s.name || '', left + 10 + 90 * k, top + 2);
    });
}

function drawDots(style, dots, areas) {
    var g = chartCanvas(style), left = 30, top = 10, w = g.canvas.width - 40, h = g.canvas.height - 30;
    var xs = [0], ys = [0];
    areas.forEach(function (r) { xs.push(r.x2); ys.push(r.y2); });
    dots.forEach(function (d) { xs.push(d[0]); ys.push(d[1]); });
    var mx = Math.max.apply(null, xs) || 1, my = Math.max.apply(null, ys) || 1;
    areas.forEach(function (r) {
        g.fillStyle = r.color;
        g.fillRect(left + w * r.x1 / mx, top + h - h * r.y2 / my, w * (r.x2 - r.x1) / mx, h * (r.y2 - r.y1) / my);
    });
    dots.forEach(function (d) {
        g.fillStyle = d[2]; g.beginPath(); g.arc(left + w * d[0] / mx, top + h - h * d[1] / my, d[3] || 3, 0, 7); g.fill();
    });
    g.fillStyle = style.labelColor || '#808080';
    g.fillText(style.XAxisLabel || '', left, top + h + 15);
    g.fillText(style.YAxisLabel || '', left, top + 8);
}

function SetValues(values) {
    var rows = '';
    for (var k in values) { rows += '<tr><td>' + k + '</td><td>' + values[k] + '</td></tr>'; }
    document.getElementById('values').innerHTML = rows;
}
