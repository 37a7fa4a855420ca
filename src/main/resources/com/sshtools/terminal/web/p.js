// The polling half of the web terminal: sends the queued parameters to ?u and hands each reply
// to t_apply (t.js). Uses refreshInterval, slowRefreshInterval and keyDelay from ?c.
var p_queue = [];
var p_timer = null;
var p_due = 0;
var p_keyTime = 0;
var p_busy = false;
var p_fast = true;
var p_first = true;

// Queues a parameter; a key waits for a burst to end, but no longer than keyDelay.
function p_send(param, now) {
	p_queue.push(param);
	var t = new Date().getTime();
	if (!p_keyTime)
		p_keyTime = t;
	p_schedule(now ? 0 : Math.min(refreshInterval, p_keyTime + keyDelay - t));
}

// Polls after delay ms, unless a poll is already due sooner.
function p_schedule(delay) {
	var due = new Date().getTime() + Math.max(0, delay);
	if (p_timer && p_due <= due)
		return;
	clearTimeout(p_timer);
	p_due = due;
	p_timer = setTimeout(p_poll, Math.max(0, delay));
}

function p_poll() {
	p_timer = null;
	if (p_busy)
		return;
	if (p_first) {
		p_queue.push('e', 'b=' + t_size());
		p_first = false;
	}
	var q = p_queue;
	p_queue = [];
	p_keyTime = 0;
	p_busy = true;
	var xhr = new XMLHttpRequest();
	xhr.open('GET', '?u' + (q.length ? '&' + q.join('&') : ''), true);
	xhr.onreadystatechange = function() {
		if (xhr.readyState != 4)
			return;
		p_busy = false;
		var content = xhr.status == 200 && t_apply(xhr);
		p_schedule(p_queue.length ? 0 : p_fast && content ? refreshInterval : slowRefreshInterval);
	};
	xhr.send(null);
}

window.addEventListener('load', function() {
	p_poll();
	window.addEventListener('resize', function() {
		p_send('b=' + t_size(), true);
	});
});
