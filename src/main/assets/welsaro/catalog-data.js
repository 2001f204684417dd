window.WELSARO_CATALOG = {"items": [
  {"type": "movie", "id": 101, "title": "Paper Lanterns", "year": "2024", "kids": true},
  {"type": "tv", "id": 201, "title": "Pip and the Puddle Patrol", "year": "2024", "kids": true},
  {"type": "movie", "id": 901, "title": "Little Lighthouse", "year": "2020", "kids": true},
  {"type": "movie", "id": 102, "title": "The Quiet Orbit", "year": "2025", "kids": false}
]};
