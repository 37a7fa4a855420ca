// The terminal half of the web terminal: shows each reply of ?u, turns keys and the wheel into
// parameters for p_send (p.js), and backs the page's buttons.

// Browser key codes that differ from those of java.awt.event.KeyEvent.
var t_keys = { 13: 10, 45: 155, 46: 127 };

// Applies a reply and returns whether it brought content.
function t_apply(xhr) {
	var background = xhr.getResponseHeader('X-WebTerm-Background');
	if (background)
		document.body.style.backgroundColor = background;
	if (xhr.getResponseHeader('X-WebTerm-Status') == 'disconnected' && p_fast) {
		p_fast = false;
		var status = document.createElement('div');
		status.className = 'status';
		status.appendChild(document.createTextNode('Session ended'));
		document.body.insertBefore(status, document.getElementById('term'));
	}
	var content = xhr.getResponseHeader('X-WebTerm-Content');
	if (content == 'some')
		document.getElementById('term').innerHTML = xhr.responseText;
	return content == 'some' || content == 'refresh';
}

// The columns and rows of the terminal's font that fit the window, as "cols,rows".
function t_size() {
	var term = document.getElementById('term');
	var pre = term.getElementsByTagName('pre')[0];
	var probe = document.createElement('span');
	probe.style.font = pre ? getComputedStyle(pre).font : '10pt monospace';
	probe.style.whiteSpace = 'pre';
	probe.style.position = 'absolute';
	probe.style.visibility = 'hidden';
	probe.appendChild(document.createTextNode('XXXXXXXXXX'));
	document.body.appendChild(probe);
	var w = probe.getBoundingClientRect().width / 10, h = probe.getBoundingClientRect().height;
	document.body.removeChild(probe);
	var buttons = document.getElementsByClassName('buttons')[0];
	var height = window.innerHeight - term.getBoundingClientRect().top - (buttons ? buttons.offsetHeight : 0) - 8;
	return Math.max(1, Math.floor(term.clientWidth / w)) + ',' + Math.max(1, Math.floor(height / h));
}

document.addEventListener('keydown', function(e) {
	var code = t_keys[e.keyCode] || e.keyCode;
	var mods = (e.ctrlKey ? 1 : 0) | (e.shiftKey ? 2 : 0) | (e.altKey ? 4 : 0);
	if (e.key.length == 1)
		p_send('k=' + (code >= 48 && code <= 90 ? code : 0) + ',' + mods + ',' + e.key.charCodeAt(0));
	else if (code == 8 || code == 9 || code == 10 || code == 27 || code >= 33 && code <= 40 || code == 127
			|| code == 155 || code >= 112 && code <= 123)
		p_send('k=' + code + ',' + mods + ',0');
	else
		return;
	e.preventDefault();
});

document.addEventListener('wheel', function(e) {
	if (e.deltaY) {
		p_send('l=' + encodeURIComponent(e.deltaY < 0 ? '+3' : '-3'), true);
		e.preventDefault();
	}
}, { passive: false });

function t_disconnect() {
	p_send('d', true);
}

function t_paste(text) {
	p_send('v=' + Array.prototype.join.call(new TextEncoder().encode(text), ','), true);
}

function t_reset() {
	p_send('r', true);
}
